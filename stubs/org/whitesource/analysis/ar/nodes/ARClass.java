// Stands in for the maker's analysis library.
package org.whitesource.analysis.ar.nodes;

import java.util.List;
import java.util.stream.Collectors;

public class ARClass extends ARType {
  public ARClass(String name, ARType parent) {
    super(name, parent);
  }

  public List<ARMethod> getConstructors() {
    return children.stream().filter(c -> c instanceof ARMethod && ((ARMethod) c).isConstructor())
        .map(c -> (ARMethod) c).collect(Collectors.toList());
  }
}
