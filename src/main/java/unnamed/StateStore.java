/*
 * Interns analysis states as integer ids through Ids and keys the solver's maps by node id plus
 * context-state id, so equal states share a key whatever their identity. States are cloned on the
 * way in and on the way out, so callers may mutate what they get without touching the records.
 * Result keys pass the context through projector, which here returns it unchanged.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.whitesource.analysis.AnalysisState;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.ARTypeEntry;

/**
 * The solver's records. States are interned as ids; a node/state pair is keyed by the node id and
 * the id of its context state.
 */
final class StateStore {
  final Ids stateIds = new Ids();
  /** (node, context) to the id of the node's joined state. */
  final Map<NodeState<Integer, Integer>, Integer> stateIndex = new HashMap<>();
  /** (node, context) to the id of the node's state; after solving, its output state. */
  final Map<NodeState<Integer, Integer>, Integer> stateHistory = new HashMap<>();
  /** Every node/context pair seen, by node id. */
  final Map<Integer, Set<NodeState<Integer, AnalysisState>>> callSites = new HashMap<>();
  /** (callable entry, context) to the id of its result state. */
  final Map<NodeState<ARTypeEntry, Integer>, Integer> resultIds = new HashMap<>();
  /** Results are keyed by the whole context: a changed context is dispatched again once. */
  final Projector projector = (callable, state) -> state;

  StateStore(TransformerFactory transformerFactory) {
  }

  interface Projector {
    AnalysisState project(ARType callable, AnalysisState state);
  }

  static final class Ids {
    private final Map<AnalysisState, Integer> ids = new HashMap<>();
    private final List<AnalysisState> states = new ArrayList<>();

    /**
     * The stored copy is also the map key, so later changes to the caller's state cannot break the
     * lookup; ids are dense list indexes, e.g. the third distinct state gets id 2.
     */
    int idOf(AnalysisState state) {
      Integer id = ids.get(state);
      if (id == null) {
        AnalysisState copy = state.clone();
        id = states.size();
        states.add(copy);
        ids.put(copy, id);
      }
      return id;
    }

    AnalysisState get(int id) {
      return states.get(id);
    }
  }

  /**
   * Interning on every lookup means even a mere query adds its context state to the id table.
   */
  private NodeState<Integer, Integer> key(NodeState<Integer, AnalysisState> n) {
    return new NodeState<>(n.id, stateIds.idOf(n.state));
  }

  private NodeState<ARTypeEntry, Integer> resultKey(NodeState<?, AnalysisState> n) {
    ARTypeEntry entry = (ARTypeEntry) n.id;
    // The node's id must be an ARTypeEntry, otherwise this cast throws ClassCastException.
    return new NodeState<>(entry, stateIds.idOf(projector.project(entry.getType(), n.state)));
  }

  boolean hasState(NodeState<Integer, AnalysisState> n) {
    return stateIndex.containsKey(key(n));
  }

  AnalysisState getState(NodeState<Integer, AnalysisState> n) {
    // With no recorded state the null index fails to unbox and throws NullPointerException; check
    // hasState first or use computeState.
    return stateIds.get(stateIndex.get(key(n))).clone();
  }

  AnalysisState computeState(NodeState<Integer, AnalysisState> n, AnalysisState dflt) {
    return hasState(n) ? getState(n) : dflt;
  }

  boolean hasResult(NodeState<?, AnalysisState> n) {
    return resultIds.containsKey(resultKey(n));
  }

  AnalysisState loadState(NodeState<ARTypeEntry, AnalysisState> n) {
    return stateIds.get(resultIds.get(resultKey(n))).clone();
  }
}
