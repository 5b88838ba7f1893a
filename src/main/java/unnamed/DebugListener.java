/*
 * Traces solver events to standard error, each kind behind its own flag. All flags start false, so
 * it prints nothing until they are set.
 */
package unnamed;

import java.util.Stack;
import org.whitesource.analysis.AnalysisState;
import org.whitesource.analysis.ar.nodes.AbstractRepresentationNode;

/** Prints what its flags ask for to standard error. */
final class DebugListener implements SolverListener {
  boolean logEnqueue, logTransform, logStack, logStates, logNodes, logFinish;

  @Override
  public void onEnqueue(NodeState<Integer, AnalysisState> nodeState) {
    if (logEnqueue) {
      System.err.println("enqueue " + nodeState.id);
    }
  }

  @Override
  public void onTransform(AbstractRepresentationNode node, AnalysisState in, AnalysisState out, int queued) {
    if (logTransform) {
      // logNodes and logStates only change the transform line: the node's code is shown instead of
      // its id, and the in and out states are appended.
      System.err.println("transform " + (logNodes ? node.toCode() : node.getId()) + " queued " + queued
          + (logStates ? " " + in + " -> " + out : ""));
    }
  }

  @Override
  public void onStackChange(Stack<NodeState<Integer, AnalysisState>> stack) {
    if (logStack) {
      // Only the depth of the stack is printed, not its frames.
      System.err.println("stack " + stack.size());
    }
  }

  @Override
  public void onFinish() {
    if (logFinish) {
      System.err.println("finished");
    }
  }
}
