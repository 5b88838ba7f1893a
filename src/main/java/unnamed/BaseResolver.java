/*
 * Base of resolvers that map a class node to the blocks its calls reach, using a shared symbol
 * index.
 */
package unnamed;

import java.util.Set;

/**
 * Finds what runs when a class is called.
 */
public abstract class BaseResolver {
  protected final SymbolIndex<BlockNode> nameIndex;

  protected BaseResolver(SymbolIndex<BlockNode> nameIndex) {
    this.nameIndex = nameIndex;
  }

  public abstract Set<BlockNode> collectCallNames(ClassNode klass);
}
