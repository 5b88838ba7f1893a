package unnamed;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A call graph over nodes of type N.
 */
public class CallGraph<N> {
  public final Set<N> nodes = new LinkedHashSet<>();
}
