/*
 * Its parts field is the very operand list inherited from Vertex, not a copy.
 */
package unnamed;

import java.util.List;

public class TemplateVertex extends Vertex {
  final List<Vertex> parts = operands;
}
