// Stands in for the maker's analysis library.
package org.whitesource.analysis;

import java.util.ArrayList;
import java.util.List;

/** A node of the analysed program, numbered in the order nodes are made. */
public class AnalysisNode {
  private static final List<AnalysisNode> NODES = new ArrayList<>();
  private final int id;
  private final List<AnalysisNode> successors = new ArrayList<>();
  private Transformer transformer;

  public AnalysisNode() {
    synchronized (NODES) {
      id = NODES.size();
      NODES.add(this);
    }
  }

  public static AnalysisNode get(int id) {
    synchronized (NODES) {
      return NODES.get(id);
    }
  }

  public int getId() {
    return id;
  }

  public List<AnalysisNode> getSuccessors() {
    return successors;
  }

  public Transformer getTransformer() {
    return transformer;
  }

  public void setTransformer(Transformer transformer) {
    this.transformer = transformer;
  }
}
