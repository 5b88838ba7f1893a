/*
 * The block vertex for a whole script, built from its path.
 */
package unnamed;

public class ScriptVertex extends BlockVertex {
  public ScriptVertex(String path) {
    super(path);
  }
}
