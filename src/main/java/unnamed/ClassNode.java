/*
 * A block node for a class that finds its members by name among its symbols and exposes the set of
 * its callables.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class ClassNode extends BlockNode {
  /** What runs when the class itself is called, such as its constructor. */
  private final Set<BlockNode> callables = new HashSet<>();

  public ClassNode(String name, BlockNode parent) {
    super(name, parent);
  }

  public Set<BlockNode> findMembers(String name) {
    // A new set is built on each call, and the name must match exactly.
    return getSymbols().stream().filter(s -> s.getName().equals(name)).collect(Collectors.toSet());
  }

  public Set<BlockNode> getCallables() {
    // The live set is returned, so callers add to it directly.
    return callables;
  }
}
