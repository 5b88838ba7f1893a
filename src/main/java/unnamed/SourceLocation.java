/*
 * An immutable line and column pair.
 */
package unnamed;

/**
 * A line and column in a source file; (-1, -1) when unknown.
 */
public class SourceLocation {
  public final int line;
  public final int column;

  public SourceLocation(int line, int column) {
    this.line = line;
    this.column = column;
  }

  /** True when this position is not before start. */
  public boolean isCompatibleWith(SourceLocation start) {
    // Compares lines first and columns only on the same line, e.g. (3,1) is compatible with start
    // (2,9) while (2,8) is not.
    return line > start.line || line == start.line && column >= start.column;
  }
}
