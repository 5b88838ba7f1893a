/*
 * Callbacks for watching the solver enqueue nodes, transform them, change its work stack and
 * finish; every method defaults to doing nothing, so an implementation overrides only the events
 * it needs.
 */
package unnamed;

import java.util.Stack;
import org.whitesource.analysis.AnalysisState;
import org.whitesource.analysis.ar.nodes.AbstractRepresentationNode;

/** Hears what the call-graph solver does. */
interface SolverListener {
  default void onEnqueue(NodeState<Integer, AnalysisState> nodeState) {
  }

  default void onTransform(AbstractRepresentationNode node, AnalysisState in, AnalysisState out, int queued) {
  }

  default void onStackChange(Stack<NodeState<Integer, AnalysisState>> stack) {
  }

  default void onFinish() {
  }
}
