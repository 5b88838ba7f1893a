/*
 * An immutable pair of an id and a state, equal by both, so it works as a map or set key as long
 * as the state is not changed.
 */
package unnamed;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

/**
 * A node (or entry) paired with a state: a worklist item, a stack frame or a result key.
 */
@AllArgsConstructor
@EqualsAndHashCode
final class NodeState<I, S> {
  final I id;
  final S state;
}
