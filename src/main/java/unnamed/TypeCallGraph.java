/*
 * Plain holder for a method-level call graph: caller-to-callee sets and entry methods, both kept
 * in insertion order.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

class TypeCallGraph {
    final Map<MethodRef, Set<MethodRef>> calls = new LinkedHashMap<>();
    final Set<MethodRef> entries = new LinkedHashSet<>();
}
