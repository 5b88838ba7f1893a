// Stands in for the maker's analysis library.
package org.whitesource.analysis.ar.nodes;

/** Where a type returns to its callers. */
public class ARTypeExit {
  private final ARType type;

  public ARTypeExit(ARType type) {
    this.type = type;
  }

  public ARType getType() {
    return type;
  }
}
