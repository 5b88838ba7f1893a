/*
 * A module reference to a whole module's exports, built like a plain reference.
 */
package unnamed;

/**
 * A reference to everything a module exports.
 */
public class ModuleStarRefVertex extends ModuleRefVertex {
  public ModuleStarRefVertex(String name, String path) {
    super(name, path);
  }
}
