/*
 * An immutable pair; analyzers pair a result with a merge flag.
 */
package unnamed;

import lombok.AllArgsConstructor;

@AllArgsConstructor
class AnalysisResultPair<A, B> {
    final A first;
    final B second;
}
