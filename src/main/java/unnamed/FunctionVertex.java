/*
 * A block vertex for a function, holding its parameter names and a constructor flag.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class FunctionVertex extends BlockVertex {
  final List<String> parameterNames;
  boolean isConstructor;

  public FunctionVertex(String name, List<String> parameterNames) {
    super(name);
    this.parameterNames = parameterNames;
  }

  /** A synthetic function without parameters, named later. */
  public FunctionVertex() {
    // The parameter list is a new mutable one, and the flag stays false.
    this(null, new ArrayList<>());
  }
}
