/*
 * Holds a target type, a name and the set of types that name maps to.
 */
package unnamed;

import java.util.Set;
import org.whitesource.analysis.ar.nodes.ARType;

/**
 * The values a name holds in a scope type: one entry of a state, or one binding of a call.
 */
public final class MappingEntry {
  public final ARType target;
  public final String name;
  public final Set<ARType> values;

  public MappingEntry(ARType target, String name, Set<ARType> values) {
    this.target = target;
    this.name = name;
    this.values = values;
  }

  public Set<ARType> value() {
    // Returns the same set as the values field, not a copy.
    return values;
  }
}
