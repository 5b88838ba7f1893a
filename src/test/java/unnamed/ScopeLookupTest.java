/*
 * Tests name lookup across nested scopes, and the set of call names of a class. A scope is a
 * BlockNode that holds its declared symbols and is made with its enclosing scope; declare adds a
 * symbol to a scope and returns it, so each test keeps a handle to compare against.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import org.junit.jupiter.api.Test;

class ScopeLookupTest {
  private static <T extends BlockNode> T declare(BlockNode scope, T symbol) {
    scope.getSymbols().add(symbol);
    return symbol;
  }

  @Test
  void nearestNonClassScopeWinsAndClassScopesAreSkipped() {
    BlockNode module = new BlockNode("module", null);
    BlockNode outerX = declare(module, new BlockNode("x", module));
    BlockNode f = declare(module, new BlockNode("f", module));
    BlockNode innerX = declare(f, new BlockNode("x", f));
    ClassNode cls = declare(f, new ClassNode("K", f));
    declare(cls, new BlockNode("y", cls));
    BlockNode moduleY = declare(module, new BlockNode("y", module));
    BlockNode method = new BlockNode("m", cls);
    ScopedNameLookup lookup = new ScopedNameLookup(Set.of());

    // Looking up x from method m, which sits in class K inside f, finds f's x rather than the
    // module's, because the nearest enclosing scope wins.
    assertEquals(Set.of(innerX), lookup.findInScope(new Identifier("x", method)));
    assertEquals(Set.of(outerX), lookup.findInScope(new Identifier("x", module)));
    // y declared in the class scope is not visible as a bare name; the module's y is.
    assertEquals(Set.of(moduleY), lookup.findInScope(new Identifier("y", method)));
    // An unknown name gives an empty set, not null.
    assertTrue(lookup.findInScope(new Identifier("nothing", method)).isEmpty());
  }

  @Test
  void callNamesAreALiveUnionOfCallMembersAndCallables() {
    ClassNode cls = new ClassNode("K", null);
    BlockNode call = declare(cls, new BlockNode("__call__", cls));
    declare(cls, new BlockNode("other", cls));
    cls.getCallables().add(call);
    // The set holds __call__, which is both a member and a callable, but not the plain member
    // other.
    Set<BlockNode> names = new CallNameResolver(null).collectCallNames(cls);
    assertEquals(Set.of(call), names);

    BlockNode ctor = new BlockNode("constructor", cls);
    cls.getCallables().add(ctor);
    // Adding ctor after the set was collected still changes names, so the returned set is a live
    // view and not a copy.
    assertEquals(Set.of(call, ctor), names);
  }
}
