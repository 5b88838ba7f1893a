/*
 * A vertex for an object literal whose operands are its property values, in source order.
 */
package unnamed;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ObjectLiteralVertex extends Vertex {
  final Map<IdentifierVertex, Vertex> properties = new LinkedHashMap<>();

  @Override
  Collection<Vertex> operands() {
    // Keys are not operands, and a live view of the values is returned.
    return properties.values();
  }
}
