// Stands in for the maker's analysis library.
package org.whitesource.analysis.ar.nodes;

import org.whitesource.analysis.AnalysisNode;

/** A node of a type's body; also the node of assignments and returns. */
public class AbstractRepresentationNode extends AnalysisNode {
  private final ARType parent;

  public AbstractRepresentationNode(ARType parent) {
    this.parent = parent;
  }

  /** The enclosing type. */
  public ARType getParent() {
    return parent;
  }

  public String toCode() {
    return getClass().getSimpleName() + "#" + getId();
  }

  @Override
  public String toString() {
    return toCode();
  }
}
