/*
 * Gathers the blocks a class may run when called: its __call__ and __new__ members plus its
 * callables.
 */
package unnamed;

import com.google.common.collect.Sets;

import java.util.Set;

public final class CallNameResolver extends BaseResolver {
  public CallNameResolver(SymbolIndex<BlockNode> nameIndex) {
    super(nameIndex);
  }

  @Override
  public final Set<BlockNode> collectCallNames(ClassNode klass) {
    Set<BlockNode> r = Sets.union(
      klass.findMembers("__call__"),
      klass.findMembers("__new__"));
    // Guava unions are read-only views, so a block found twice appears once.
    r = Sets.union(r, klass.getCallables());
    return r;
  }
}
