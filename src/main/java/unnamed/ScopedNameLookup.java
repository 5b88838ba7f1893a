/*
 * Resolves a bare identifier by walking outward through parent scopes, returning all same-named
 * symbols from the nearest non-class scope that has any.
 */
package unnamed;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

public final class ScopedNameLookup extends BaseScopeLookup {

  public ScopedNameLookup(Set<ScopeDescriptor> scopeDescriptors) {
    super(scopeDescriptors);
  }

  @Override
  public final Set<BlockNode> findInScope(Identifier ident) {
    BlockNode scope = ident.getScope();
    String name = ident.getText();
    while (scope != null) {
      // Class scopes are skipped when resolving a bare name
      if (!(scope instanceof ClassNode)) {
        Set<BlockNode> r = scope.getSymbols().stream()
            .filter(sn -> sn.getName().equals(name))
            .collect(Collectors.toSet());
        // An inner match shadows outer ones; with no match anywhere, an empty set results.
        if (!r.isEmpty()) {
          return r;
        }
      }
      scope = scope.getParent();
    }
    return Collections.emptySet();
  }
}
