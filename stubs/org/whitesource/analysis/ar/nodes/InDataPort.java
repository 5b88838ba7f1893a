// Stands in for the maker's analysis library.
package org.whitesource.analysis.ar.nodes;

import java.util.HashSet;
import java.util.Set;

/** A value an invocation takes in. */
public class InDataPort {
  private Set<ARType> data = new HashSet<>();

  public InDataPort getConnection() {
    return this;
  }

  public Set<ARType> getData() {
    return data;
  }

  public void setData(Set<ARType> data) {
    this.data = data;
  }
}
