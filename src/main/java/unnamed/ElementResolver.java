/*
 * Matches each vulnerability's elements against the classes of an application and its jars, keeps
 * the ones found, records those that override a scanned method, and reports a status for each
 * vulnerability. The class hierarchy is read once per collect call and shared by the filter and
 * the override test.
 */
package unnamed;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.whitesource.agent.via.api.VulnerabilityAnalysisResult;
import org.whitesource.agent.via.api.VulnerabilityAnalysisResult.Status;

import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import whitesource.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import whitesource.via.api.vulnerability.mapping.VulnerableElement;

/** Resolves the elements against the classes of the application and its jars. */
class ElementResolver extends ElementCollector {
    private final VulnerabilityAnalysisResult result;
    private final String appDir;

    ElementResolver(String dotDir, VulnerabilityAnalysisResult result, StatusUpdater updater, String appDir) {
        this.result = result;
        this.appDir = appDir;
    }

    /** A vulnerability gets SUCCESS when any of its elements' classes is scanned, else FAILURE. */
    @SneakyThrows
    @Override
    void collect(String appPath, AnalysisVulnerabilityElements elements) {
        // The class path is the jars under appPath, appPath itself and the jars under appDir;
        // getClassPath returns a mutable set, so entries can be added.
        Set<String> entries = PathUtils.getClassPath(appPath);
        entries.add(appPath);
        entries.addAll(PathUtils.getClassPath(appDir));
        ClassHierarchy hierarchy = ClassHierarchy.of(entries);
        for (List<AnalysisLibVulnerability> vulnerabilities : elements.getSha1ToElements().values()) {
            for (AnalysisLibVulnerability vulnerability : vulnerabilities) {
                // An element is kept when the class before ':' was scanned; example: 'a.B:m' is
                // kept only if a.B was read.
                List<VulnerableElement> kept = vulnerability.getElementsCopy().stream()
                        .filter(e -> hierarchy.classes.containsKey(MethodRef.of(e.getElement()).className)).collect(Collectors.toList());
                kept.stream().filter(e -> overrides(hierarchy, MethodRef.of(e.getElement()))).forEach(getVulnerableElements()::add);
                if (!kept.isEmpty()) {
                    elementsByVulnerability.put(vulnerability, kept);
                }
                // Every vulnerability gets a status, including those with nothing kept, which are
                // left out of the map.
                StatusUpdater.updateStatus(vulnerability.getSha1(), kept.isEmpty() ? Status.FAILURE : Status.SUCCESS,
                        vulnerability.getVulnerability(), result);
            }
        }
    }

    /** Whether a scanned supertype of the method's class declares a method of its name. */
    private static boolean overrides(ClassHierarchy hierarchy, MethodRef method) {
        // Any descriptor counts, and subtypes excludes the type itself. Example: a.C extends a.B
        // and a.B declares run, so 'a.C:run' matches, while a method declared only in a.C does
        // not.
        return hierarchy.classes.values().stream()
                .anyMatch(type -> type.methods.stream().anyMatch(m -> m.methodName.equals(method.methodName))
                        && hierarchy.subtypes(type.className).contains(method.className));
    }
}
