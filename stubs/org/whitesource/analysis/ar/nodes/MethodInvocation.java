// Stands in for the maker's analysis library.
package org.whitesource.analysis.ar.nodes;

import java.util.List;

/** A call. Its ports: the callee's values, the receiver's (for a member call), each argument's. */
public class MethodInvocation extends ARInvocation {
  private final Object target;
  private final List<?> arguments;

  public MethodInvocation(ARType parent, Object target, List<?> arguments) {
    super(parent, (target instanceof MemberExpression ? 2 : 1) + arguments.size());
    this.target = target;
    this.arguments = arguments;
  }

  public Object getTarget() {
    return target;
  }

  public List<?> getArguments() {
    return arguments;
  }
}
