/*
 * A call vertex whose operands gain the argument vertices.
 */
package unnamed;

import java.util.List;

public class CallVertex extends Vertex {
  final Vertex callee;
  final List<Vertex> arguments;

  public CallVertex(Vertex callee, List<Vertex> arguments) {
    super(callee);
    this.callee = callee;
    this.arguments = arguments;
    // Arguments are appended to the inherited operands in call order.
    operands.addAll(arguments);
  }
}
