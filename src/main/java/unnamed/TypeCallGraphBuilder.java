/*
 * Expands breadth-first from every method of the named entry types, resolving each call site
 * through the hierarchy and recording callers and callees in a TypeCallGraph. Each method is
 * queued once, reflective sites are skipped unless reflection is set, and an unknown entry type
 * aborts the build with CallGraphException.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

/** Builds a call graph over a class hierarchy from all methods of the entry types. */
class TypeCallGraphBuilder {
    /** The build stops once it expanded a method this accepts. */
    Predicate<MethodRef> targetMatcher = m -> false;
    /** Whether reflective call sites are followed. */
    boolean reflection;

    TypeCallGraph build(Set<String> typeEntries, ClassHierarchy hierarchy) throws CallGraphException {
        TypeCallGraph graph = new TypeCallGraph();
        for (String name : typeEntries) {
            TypeRef type = hierarchy.classes.get(name);
            if (type == null) {
                throw new CallGraphException("Unknown entry type " + name);
            }
            graph.entries.addAll(type.methods);
        }
        Deque<MethodRef> work = new ArrayDeque<>(graph.entries);
        Set<MethodRef> seen = new HashSet<>(graph.entries);
        while (!work.isEmpty()) {
            MethodRef method = work.poll();
            // Every expanded method gets a callee set, possibly empty, so methods without calls
            // still appear as callers.
            Set<MethodRef> callees = graph.calls.computeIfAbsent(method, k -> new LinkedHashSet<>());
            for (CallSite site : method.callSites) {
                if (site.reflective && !reflection) {
                    continue;
                }
                for (MethodRef target : hierarchy.targets(site)) {
                    callees.add(target);
                    if (seen.add(target)) {
                        work.add(target);
                    }
                }
            }
            // The test comes after the method's callees are added, so the graph keeps the matching
            // method's outgoing edges; methods still queued at the stop have no entry in calls.
            if (targetMatcher.test(method)) {
                break;
            }
        }
        return graph;
    }

    /** Example: site "a.B:m(I)V" matches target "a.B:m". */
    static boolean matches(String site, String target) {
        // The parenthesis keeps m from matching mm, e.g. site a.B:mm()V does not start with a.B:m(
        // and so fails.
        return site.equals(target) || site.startsWith(target + "(");
    }
}
