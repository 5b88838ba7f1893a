/*
 * A return statement vertex; its value, possibly null, is also handed to Vertex.
 */
package unnamed;

public class ReturnVertex extends Vertex {
  /** Null for a bare return. */
  final Vertex value;

  public ReturnVertex(Vertex value) {
    super(value);
    this.value = value;
  }
}
