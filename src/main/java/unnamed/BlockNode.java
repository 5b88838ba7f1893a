/*
 * A scope node with a name, its parent and the symbols declared in it. getSymbols returns the live
 * set, so callers add symbols by mutating it. Since equals isn't overridden, the set tells nodes
 * apart by identity.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

/**
 * A named scope: the named nodes declared directly in it, and its enclosing scope.
 */
public class BlockNode {
  private final String name;
  private final BlockNode parent;
  private final Set<BlockNode> symbols = new HashSet<>();

  public BlockNode(String name, BlockNode parent) {
    this.name = name;
    this.parent = parent;
  }

  public String getName() {
    return name;
  }

  public BlockNode getParent() {
    return parent;
  }

  public Set<BlockNode> getSymbols() {
    return symbols;
  }
}
