// Stands in for the maker's analysis library.
package org.whitesource.analysis.ar.nodes;

import java.util.Objects;

/** An instance of a type made at one call site. */
public class TypeInstance extends ARType {
  private final ARType type;
  private final ARInvocation site;

  public TypeInstance(ARType type, ARInvocation site) {
    super(type.getName(), type.getParent());
    this.type = type;
    this.site = site;
  }

  public ARType getType() {
    return type;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TypeInstance && type.equals(((TypeInstance) o).type) && site.equals(((TypeInstance) o).site);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, site);
  }
}
