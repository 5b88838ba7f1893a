// Stands in for the maker's analysis library.
package org.whitesource.analysis.ar.nodes;

/** The head of a type's body ring. */
public class StubNode extends AbstractRepresentationNode {
  public StubNode(ARType parent) {
    super(parent);
  }
}
