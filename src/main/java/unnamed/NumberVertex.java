/*
 * A vertex for a numeric literal, holding its value as a float.
 */
package unnamed;

public class NumberVertex extends Vertex {
  final float value;

  public NumberVertex(float value) {
    this.value = value;
  }
}
