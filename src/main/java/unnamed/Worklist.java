/*
 * Holds the node/state pairs still to visit in one ArrayDeque, which rejects null elements.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.Deque;
import org.whitesource.analysis.AnalysisState;

/** The node/state pairs still to visit. */
final class Worklist {
  final Deque<NodeState<Integer, AnalysisState>> queue = new ArrayDeque<>();
}
