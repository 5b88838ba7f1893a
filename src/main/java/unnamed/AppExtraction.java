/*
 * Walks every class in the hierarchy and notes each one with a reflective call site. It records
 * the class file's path under the context's work dir and the classes that the reflective calls
 * target, keyed by internal name. Both collections are plain fields that a caller reads after
 * run() returns false.
 */
package unnamed;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Records the reflective uses of classes that the class hierarchy shows. */
class AppExtraction {
    private final File workDir;
    private final ClassHierarchy hierarchy;
    private final AnalysisContext context;
    /** The class files, under the context's work dir, that use reflection. */
    final Set<String> reflectionPaths = new HashSet<>();
    /** The classes each class (internal name) loads by reflection. */
    final Map<String, Set<String>> reflectionEntries = new HashMap<>();

    AppExtraction(String appName, File workDir, ClassHierarchy hierarchy, AnalysisContext context, AnalyzerConfig config) {
        this.workDir = workDir;
        this.hierarchy = hierarchy;
        this.context = context;
    }

    /** Returns true when it failed: no hierarchy or no work dir. */
    boolean run() {
        if (hierarchy == null || !workDir.isDirectory()) {
            return true;
        }
        for (TypeRef type : hierarchy.classes.values()) {
            // com.a.B becomes com/a/B; this is the key of reflectionEntries and the relative
            // class-file path.
            String internal = type.className.replace('.', '/');
            type.methods.forEach(m -> m.callSites.stream().filter(s -> s.reflective).forEach(site -> {
                // The path uses context.workDir, not the workDir field. The set keeps one path per
                // class however many reflective sites the class has; with a null context.workDir,
                // File treats the child as the whole path.
                reflectionPaths.add(new File(context.workDir, internal + ".class").getPath());
                reflectionEntries.computeIfAbsent(internal, k -> new HashSet<>()).add(site.callee.className);
            }));
        }
        return false;
    }
}
