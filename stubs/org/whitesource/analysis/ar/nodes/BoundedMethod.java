// Stands in for the maker's analysis library.
package org.whitesource.analysis.ar.nodes;

import org.whitesource.analysis.AnalysisNode;

/** A method bound to the type it is called on; it runs the invoked method's body. */
public class BoundedMethod extends ARMethod {
  private final ARMethod invoked;
  private final ARType bounding;

  public BoundedMethod(ARMethod invoked, ARType bounding) {
    super(invoked.getName(), invoked.getParent(), invoked.getParameters(), invoked.isConstructor());
    this.invoked = invoked;
    this.bounding = bounding;
  }

  public ARMethod getInvoked() {
    return invoked;
  }

  public ARType getBounding() {
    return bounding;
  }

  @Override
  public ARTypeEntry getEntry() {
    return invoked.getEntry();
  }

  @Override
  public ARTypeExit getExit() {
    return invoked.getExit();
  }

  @Override
  public AnalysisNode getAnalysisRoot() {
    return invoked.getAnalysisRoot();
  }
}
