// Stands in for the maker's analysis library.
package org.whitesource.analysis.ar.nodes;

/** Reference records; this project makes none. */
public class RefType {
  public static void clearRefTypes() {
  }
}
