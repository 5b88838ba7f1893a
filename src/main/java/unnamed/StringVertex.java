/*
 * A string literal vertex that keeps the literal's text in value.
 */
package unnamed;

public class StringVertex extends Vertex {
  final String value;

  public StringVertex(String value) {
    this.value = value;
  }
}
