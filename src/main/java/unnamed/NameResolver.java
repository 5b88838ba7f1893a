package unnamed;

import org.whitesource.analysis.ar.nodes.ARType;

/**
 * Resolves names to the types that declare them.
 */
final class NameResolver {
  private NameResolver() {
  }

  /** The nearest type, from the given one outwards, whose scope declares the name; or null. */
  public static ARType resolve(ARType type, String name) {
    for (ARType t = type; t != null; t = t.getParent()) {
      if (t.getScope().contains(name)) {
        return t;
      }
    }
    return null;
  }
}
