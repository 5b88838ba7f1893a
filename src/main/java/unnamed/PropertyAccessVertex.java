/*
 * Represents reading property name from an object vertex, which is also handed to the Vertex
 * constructor.
 */
package unnamed;

public class PropertyAccessVertex extends Vertex {
  final Vertex object;
  final String name;

  public PropertyAccessVertex(Vertex object, String name) {
    super(object);
    this.object = object;
    this.name = name;
  }
}
