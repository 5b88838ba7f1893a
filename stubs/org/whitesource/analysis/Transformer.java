// Stands in for the maker's analysis library.
package org.whitesource.analysis;

/** What a node does to the state that flows through it. */
@FunctionalInterface
public interface Transformer {
  AnalysisState transform(AnalysisState state);
}
