// Stands in for the maker's transpiler library.
package com.whitesource.transpiler;

import lombok.Value;

import java.nio.file.Path;

public class Transpiler {
  /** A transpiled file and its mapping back to the source; the mapping is null for plain code. */
  @Value
  public static class Result {
    Path transpiledFile;
    TranspileMapping mapping;
  }
}
