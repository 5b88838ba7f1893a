/*
 * A directed graph that keeps its nodes and edges in insertion order, with a set of entry nodes
 * that callers fill directly. pathTo runs a breadth-first search from all entries at once and
 * returns the first node the predicate accepts, together with the path that reached it. Entries
 * added only to entries don't appear in nodes.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/** Nodes, the calls between them and the entries the calls start from. */
public class CallGraph<N> {
    public final Set<N> nodes = new LinkedHashSet<>();
    public final Map<N, Set<N>> edges = new LinkedHashMap<>();
    public final Set<N> entries = new LinkedHashSet<>();

    public void addEdge(N from, N to) {
        // Both ends join nodes; a repeated edge is absorbed by the LinkedHashSet.
        nodes.add(from);
        nodes.add(to);
        edges.computeIfAbsent(from, k -> new LinkedHashSet<>()).add(to);
    }

    /** A shortest path from an entry to a node the predicate accepts, or null if none. */
    public List<N> pathTo(Predicate<N> target) {
        // parents doubles as the visited set. Entries map to null, and that null ends the walk
        // back along the path.
        Map<N, N> parents = new HashMap<>();
        Deque<N> queue = new ArrayDeque<>();
        for (N entry : entries) {
            parents.put(entry, null);
            queue.add(entry);
        }
        while (!queue.isEmpty()) {
            N node = queue.poll();
            // An entry can itself be the target, which gives a one-node path. For entries {a} and
            // edges a→b, b→c, a→c, target c yields [a, c], because c is queued from a before b is
            // expanded.
            if (target.test(node)) {
                LinkedList<N> path = new LinkedList<>();
                for (N n = node; n != null; n = parents.get(n)) {
                    path.addFirst(n);
                }
                return path;
            }
            for (N next : edges.getOrDefault(node, Set.of())) {
                if (!parents.containsKey(next)) {
                    parents.put(next, node);
                    queue.add(next);
                }
            }
        }
        // No entries, or no reachable node the predicate accepts, gives null.
        return null;
    }
}
