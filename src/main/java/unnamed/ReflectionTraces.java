/*
 * Searches, for each target method, for a call path from the methods of the entry classes found in
 * one class folder, following direct calls through the hierarchy and, where allowed, reflective
 * class loads. Each found path is kept in callTraces, counted per target signature in the caller's
 * traceCnt map, and its first class is listed under the REFLECTION key of traceMap. Those
 * collections keep growing across repeated findTraces calls on the same instance.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** Traces from the entry classes of a folder to target methods, reflective calls included. */
@RequiredArgsConstructor
class ReflectionTraces {
    private final CallFilter callFilter;
    private final EuaMode euaMode;
    /**
     * Owned by the caller; gains one count per target signature each time a path to that target is
     * found.
     */
    private final Map<String, Integer> traceCnt;
    /** The classes a reflective call may load. */
    private final Set<String> classNames;
    @Getter
    private final Set<CallTrace> callTraces = new LinkedHashSet<>();
    @Getter
    private final Map<EntryKey, Set<String>> traceMap = new EnumMap<>(EntryKey.class);

    /**
     * Graphs the classes in dir from all methods of the entry classes; a reflective use of a
     * known class reaches its targets if the mode, the call filter and the settings allow it.
     */
    Set<CallTrace> findTraces(List<EntryPoint> entryPoints, Set<MethodRef> targets, String dir, AnalysisContext context, ReflectionSettings settings) throws IOException {
        // Entry classes absent from this folder's hierarchy are skipped rather than failing the
        // search.
        ClassHierarchy hierarchy = ClassHierarchy.of(List.of(dir));
        CallGraph<MethodRef> graph = new CallGraph<>();
        for (EntryPoint entry : entryPoints) {
            TypeRef type = hierarchy.classes.get(entry.getClassName());
            if (type != null) {
                graph.entries.addAll(type.methods);
            }
        }
        // Breadth-first expansion; seen holds every method ever queued, so a method reached from
        // several sites is expanded only once.
        Deque<MethodRef> work = new ArrayDeque<>(graph.entries);
        Set<MethodRef> seen = new HashSet<>(work);
        while (!work.isEmpty()) {
            MethodRef method = work.poll();
            // The slash form serves as the filter's classpath argument and builds the class file
            // path, e.g. a.b.C in folder out gives a/b/C and out/a/b/C.class.
            String internal = method.className.replace('.', '/');
            for (CallSite site : method.callSites) {
                List<MethodRef> callees = new ArrayList<>();
                String loaded = site.callee.className;
                if (!site.reflective) {
                    // A direct site reaches both the targets the matcher pairs with it and
                    // whatever the hierarchy resolves it to.
                    targets.stream().filter(t -> settings.matcher.test(t, site)).forEach(callees::add);
                    callees.addAll(hierarchy.targets(site));
                } else if (euaMode.level >= EuaMode.ReflectionAnalysis.level && classNames.contains(loaded) && callFilter.accept(method.className)
                        && settings.filter.get().accept(new File(dir, internal + ".class").getPath(), internal, loaded)) {
                    // A reflective site reaches only targets declared in the loaded class, and
                    // only when the mode is at least ReflectionAnalysis, the loaded class is
                    // known, the calling class passes the call filter and the currently supplied
                    // filter accepts the use.
                    targets.stream().filter(t -> t.className.equals(loaded)).forEach(callees::add);
                }
                for (MethodRef callee : callees) {
                    graph.addEdge(method, callee);
                    if (seen.add(callee)) {
                        work.add(callee);
                    }
                }
            }
        }
        // One path search per target over the finished graph; a target with no path adds nothing
        // anywhere.
        for (MethodRef target : targets) {
            List<MethodRef> path = graph.pathTo(target::equals);
            if (path != null) {
                callTraces.add(new CallTrace(target.getSignature(), path));
                traceCnt.merge(target.getSignature(), 1, Integer::sum);
                // The class of the path's first method is what gets listed for the reflection
                // entry key.
                traceMap.computeIfAbsent(EntryKey.REFLECTION, k -> new HashSet<>()).add(path.get(0).className);
            }
        }
        return callTraces;
    }
}
