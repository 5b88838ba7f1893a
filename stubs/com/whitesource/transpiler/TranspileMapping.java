// Stands in for the maker's transpiler library.
package com.whitesource.transpiler;

import com.google.debugging.sourcemap.SourceMapConsumerV3;
import com.google.debugging.sourcemap.SourceMapParseException;
import com.google.debugging.sourcemap.proto.Mapping.OriginalMapping;

/** Maps positions in a transpiled file back to its source through a v3 source map. */
public class TranspileMapping {
  private final SourceMapConsumerV3 consumer = new SourceMapConsumerV3();

  public TranspileMapping(String sourceMapJson) throws SourceMapParseException {
    consumer.parse(sourceMapJson);
  }

  public Position getSourcePosition(Position p) {
    OriginalMapping m = consumer.getMappingForLine(p.getLine(), p.getColumn());
    return new Position(m.getLineNumber(), m.getColumnPosition());
  }
}
