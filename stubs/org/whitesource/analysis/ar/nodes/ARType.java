// Stands in for the maker's analysis library.
package org.whitesource.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.whitesource.analysis.AnalysisNode;

/**
 * A file, class or function. Its body is a ring headed by its stub node: the stub, the body's
 * nodes in order, back to the stub.
 */
public class ARType extends AbstractRepresentationNode {
  private final String name;
  private final ARTypeEntry entry = new ARTypeEntry(this);
  private final ARTypeExit exit = new ARTypeExit(this);
  private final StubNode root;
  private AnalysisNode last;
  public final List<ARType> children = new ArrayList<>();
  public final Set<String> scope = new LinkedHashSet<>();
  public final Set<String> namesUsed = new LinkedHashSet<>();
  public final Map<ARInvocation, Set<ARType>> callSites = new LinkedHashMap<>();

  public ARType(String name, ARType parent) {
    super(parent);
    this.name = name;
    root = new StubNode(this);
    root.getSuccessors().add(root);
    last = root;
  }

  /** Puts the node at the end of the body, just before the stub. */
  public void append(AnalysisNode n) {
    last.getSuccessors().set(0, n);
    n.getSuccessors().add(root);
    last = n;
  }

  public String getName() {
    return name;
  }

  public ARTypeEntry getEntry() {
    return entry;
  }

  public ARTypeExit getExit() {
    return exit;
  }

  public AnalysisNode getAnalysisRoot() {
    return root;
  }

  /** The name the type hands back to its caller. */
  public List<VariableName> getOutData() {
    return List.of(new VariableName(this instanceof ARFile ? "exports" : "return"));
  }

  public Set<String> getScope() {
    return scope;
  }

  public List<ARType> getDescendants() {
    List<ARType> result = new ArrayList<>();
    for (ARType c : children) {
      result.add(c);
      result.addAll(c.getDescendants());
    }
    return result;
  }

  public Set<String> getNamesUsedInType() {
    return namesUsed;
  }

  public void addCallSite(ARInvocation invocation, ARType target) {
    callSites.computeIfAbsent(invocation, k -> new LinkedHashSet<>()).add(target);
  }

  @Override
  public String toCode() {
    return getClass().getSimpleName() + " " + name;
  }
}
