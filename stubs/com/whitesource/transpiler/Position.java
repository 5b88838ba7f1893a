// Stands in for the maker's transpiler library.
package com.whitesource.transpiler;

import lombok.Value;

/** A 1-based line and column. */
@Value
public class Position {
  int line;
  int column;
}
