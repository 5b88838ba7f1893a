/*
 * An unnamed block vertex with a growable list of vertices.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class ClassVertex extends BlockVertex {
  /** The superclass, when there is one. */
  final List<Vertex> fields = new ArrayList<>();

  public ClassVertex() {
    super(null);
  }
}
