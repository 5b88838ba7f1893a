/*
 * Copies every caller-to-callee edge of one graph but only the entries of the other, adding those
 * entries as nodes even when they have no edges.
 */
package unnamed;

/** A call graph with the calls of one type graph and the entries of another. */
class TypeCallGraphAdapter extends CallGraph<MethodRef> {
    TypeCallGraphAdapter(TypeCallGraph calls, TypeCallGraph roots) {
        calls.calls.forEach((from, callees) -> callees.forEach(to -> addEdge(from, to)));
        entries.addAll(roots.entries);
        nodes.addAll(roots.entries);
    }
}
