/*
 * Base of lookups that resolve an identifier to blocks through the given scope descriptors.
 */
package unnamed;

import java.util.Set;

/**
 * Finds what a name refers to in its scopes.
 */
public abstract class BaseScopeLookup {
  protected final Set<ScopeDescriptor> scopeDescriptors;

  protected BaseScopeLookup(Set<ScopeDescriptor> scopeDescriptors) {
    this.scopeDescriptors = scopeDescriptors;
  }

  public abstract Set<BlockNode> findInScope(Identifier ident);
}
