// Stands in for the maker's analysis library.
package org.whitesource.analysis.ar.nodes;

import java.util.List;

public class ARMethod extends ARType {
  private final List<String> parameters;
  private final boolean constructor;

  public ARMethod(String name, ARType parent, List<String> parameters, boolean constructor) {
    super(name, parent);
    this.parameters = parameters;
    this.constructor = constructor;
  }

  public boolean isConstructor() {
    return constructor;
  }

  public List<String> getParameters() {
    return parameters;
  }

  public boolean isClassMethod() {
    return getParent() instanceof ARClass;
  }

  /** The front end keeps no static modifier. */
  public boolean isStatic() {
    return false;
  }

  public boolean isInstanceMethod() {
    return isClassMethod() && !isStatic();
  }
}
