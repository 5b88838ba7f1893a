/*
 * Runs once after solving, turning each recorded joined state into the state its node's
 * transformer produces, interned so stateHistory holds output state ids.
 */
package unnamed;

import java.util.function.Function;
import org.whitesource.analysis.AnalysisNode;
import org.whitesource.analysis.Transformer;

/** Turns the solver's records into each node's output state. */
final class ResultFinalizer {
  private ResultFinalizer() {
  }

  /** Puts into stateHistory, for every node and context, the state after the node's transformer. */
  static void finish(StateStore store, Function<AnalysisNode, Transformer> transformers) {
    // The transformer gets a clone, so the interned joined state stored in stateIds is never
    // altered by it.
    store.stateIndex.forEach((key, stateId) -> store.stateHistory.put(key, store.stateIds.idOf(
        transformers.apply(AnalysisNode.get(key.id)).transform(store.stateIds.get(stateId).clone()))));
  }
}
