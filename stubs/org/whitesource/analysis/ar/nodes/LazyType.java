// Stands in for the maker's analysis library.
package org.whitesource.analysis.ar.nodes;

/** A type that may not be usable yet. */
public interface LazyType {
  boolean isReady();
}
