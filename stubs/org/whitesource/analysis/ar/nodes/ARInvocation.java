// Stands in for the maker's analysis library.
package org.whitesource.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A call or an import: its in-data ports and the values it yields. */
public class ARInvocation extends AbstractRepresentationNode {
  private final List<InDataPort> ports = new ArrayList<>();
  private Set<ARType> outDataPortsValues = new HashSet<>();

  public ARInvocation(ARType parent, int ports) {
    super(parent);
    for (int i = 0; i < ports; i++) {
      this.ports.add(new InDataPort());
    }
  }

  public List<InDataPort> getInDataPorts() {
    return ports;
  }

  public Set<ARType> getOutDataPortsValues() {
    return outDataPortsValues;
  }

  public void setOutDataPortsValues(Set<ARType> values) {
    outDataPortsValues = values;
  }

  public StubNode getStubNode() {
    return (StubNode) getParent().getAnalysisRoot();
  }
}
