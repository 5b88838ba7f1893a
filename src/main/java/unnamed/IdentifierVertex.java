/*
 * A vertex for a name that holds only its text.
 */
package unnamed;

public class IdentifierVertex extends Vertex {
  private final String name;

  public IdentifierVertex(String name) {
    this.name = name;
  }

  public String name() {
    return name;
  }
}
