// Stands in for the maker's analysis library.
package org.whitesource.analysis.ar.nodes;

/** An import of everything a file exports. */
public class ImportAll extends Import {
  public ImportAll(ARType parent, String path) {
    super(parent, path);
  }
}
