/*
 * Builds call graphs from entry classes over a class hierarchy that is loaded once and then
 * cached. The first loadClassHierarchy call reads the class path from the scope file, resolves
 * names into the hierarchy, and copies into supported the classes whose source lies under the
 * supported paths. buildCallGraph loads the hierarchy first, then checks the entry class for entry
 * methods before building; it returns null when there are none.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

/** Loads the application's class hierarchy once and builds the deep call graphs over it. */
@RequiredArgsConstructor
class AnalysisHelper {
    private final boolean reflection;
    private final boolean debug;
    private final Set<String> supportedPaths;
    /** The classes under the supported paths. */
    final Map<String, TypeRef> supported = new HashMap<>();
    ClassPathData classPath;
    private ClassHierarchy hierarchy;

    ClassHierarchy loadClassHierarchy(String scopeFile) throws IOException {
        // Loads only once; on later calls the scopeFile argument is ignored and the cached
        // hierarchy is returned.
        if (hierarchy == null) {
            classPath = ClassPathLoader.load(scopeFile, null, getClass().getClassLoader());
            hierarchy = NameResolver.resolve(classPath);
            hierarchy.classes.forEach((name, type) -> {
                if (PathUtils.isUnder(type.source, supportedPaths)) {
                    supported.put(name, type);
                }
            });
        }
        return hierarchy;
    }

    @SneakyThrows
    CallGraph<MethodRef> buildCallGraph(String entryClass, File scopeFile) {
        ClassHierarchy classHierarchy = loadClassHierarchy(scopeFile.getPath());
        // A class with no entry methods yields null rather than an empty graph, so callers must
        // check for null.
        if (getDeepEntryMethods(entryClass).isEmpty()) {
            reportMissingEntries(entryClass);
            return null;
        }
        TypeCallGraphBuilder builder = new TypeCallGraphBuilder();
        builder.reflection = reflection;
        TypeCallGraph graph = builder.build(Set.of(entryClass), classHierarchy);
        return new TypeCallGraphAdapter(graph, graph);
    }

    Set<EntryMethod> getDeepEntryMethods(String entryClass) {
        // hierarchy stays null until loadClassHierarchy runs, so calling this first throws
        // NullPointerException.
        return new HashSet<>(EntryPoints.getEntryMethods(entryClass, hierarchy.classes));
    }

    void reportMissingEntries(String entryClass) {
        // Missing entries are reported only in debug mode.
        if (debug) {
            CallGraphRunner.logger.log("No entry methods in " + entryClass);
        }
    }
}
