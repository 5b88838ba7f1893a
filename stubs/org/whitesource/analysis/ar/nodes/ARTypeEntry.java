// Stands in for the maker's analysis library.
package org.whitesource.analysis.ar.nodes;

import java.util.LinkedHashSet;
import java.util.Set;

/** Where a type is entered: its type and the invocations that call it. */
public class ARTypeEntry {
  private final ARType type;
  private final Set<ARInvocation> callers = new LinkedHashSet<>();

  public ARTypeEntry(ARType type) {
    this.type = type;
  }

  public ARType getType() {
    return type;
  }

  public void addCaller(ARInvocation caller) {
    callers.add(caller);
  }

  public Set<ARInvocation> getCallers() {
    return callers;
  }
}
