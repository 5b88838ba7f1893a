// Stands in for the maker's analysis library.
package org.whitesource.analysis.ar.nodes;

public class ARFile extends ARType {
  public ARFile(String path) {
    super(path, null);
  }
}
