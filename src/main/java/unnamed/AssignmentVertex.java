/*
 * An assignment vertex, keeping its left and right vertices.
 */
package unnamed;

public class AssignmentVertex extends Vertex {
  final Vertex left;
  final Vertex right;

  public AssignmentVertex(Vertex left, Vertex right) {
    super(left, right);
    this.left = left;
    this.right = right;
  }
}
