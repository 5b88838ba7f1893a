// Stands in for the maker's analysis library.
package org.whitesource.analysis;

public interface AnalysisState {
  AnalysisState clone();

  void join(AnalysisState other);
}
