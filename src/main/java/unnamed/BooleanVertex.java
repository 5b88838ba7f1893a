/*
 * A vertex holding a boolean value.
 */
package unnamed;

public class BooleanVertex extends Vertex {
  final boolean value;

  public BooleanVertex(boolean value) {
    this.value = value;
  }
}
