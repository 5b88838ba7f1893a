/*
 * A vertex for a module reference, by name and resolved path.
 */
package unnamed;

/**
 * A reference to a module; the path is null when it could not be resolved.
 */
public class ModuleRefVertex extends Vertex {
  final String name;
  final String path;

  public ModuleRefVertex(String name, String path) {
    this.name = name;
    this.path = path;
  }
}
