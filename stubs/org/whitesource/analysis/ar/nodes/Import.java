// Stands in for the maker's analysis library.
package org.whitesource.analysis.ar.nodes;

/** An import of a file; the path is null when it could not be resolved. */
public class Import extends ARInvocation {
  private final String path;

  public Import(ARType parent, String path) {
    super(parent, 0);
    this.path = path;
  }

  public String getImportedFilepath() {
    return path;
  }
}
