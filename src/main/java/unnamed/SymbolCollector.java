/*
 * Contract for choosing the symbols relevant to a call under a typed query.
 */
package unnamed;

import java.util.Set;

public interface SymbolCollector<V> {
  Set<BlockNode> collectRelevantSymbols(CallExpression callNode, TypedQuery<V> query);
}
