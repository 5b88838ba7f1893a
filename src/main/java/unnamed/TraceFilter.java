/*
 * For one library vulnerability, looks up a call-graph path to each vulnerable element and keeps
 * the element only when the path's first class is listed under any key of traceMap. Kept elements,
 * each with its single trace, are returned in one GlobalAnalysisResult keyed by the library sha1,
 * which is present even when nothing is kept.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import whitesource.via.api.vulnerability.mapping.VulnerableElement;
import whitesource.via.api.vulnerability.update.AnalysisVulnerableElement;
import whitesource.via.api.vulnerability.update.GlobalAnalysisResult;

/** Reports the elements a call graph reaches on a path that starts in a traced class. */
@RequiredArgsConstructor
class TraceFilter {
    private final Map<EntryKey, Set<String>> traceMap;

    GlobalAnalysisResult filter(CallGraph<MethodRef> callGraph, AnalysisLibVulnerability vulnerability) {
        List<AnalysisVulnerableElement> found = new ArrayList<>();
        for (VulnerableElement element : vulnerability.getElementsCopy()) {
            MethodRef target = MethodRef.of(element.getElement());
            // Only class and method names are compared, so any overload of the named method counts
            // as reaching the element.
            List<MethodRef> path = callGraph.pathTo(m -> m.className.equals(target.className) && m.methodName.equals(target.methodName));
            if (path != null && traceMap.values().stream().anyMatch(classes -> classes.contains(path.get(0).className))) {
                CallTrace trace = new CallTrace(element.getElement(), path);
                found.add(new AnalysisVulnerableElement(element.getElement(), List.of(trace.toTrace(vulnerability.getVulnerability()))));
            }
        }
        GlobalAnalysisResult result = new GlobalAnalysisResult();
        result.append(Map.of(vulnerability.getSha1(), found));
        return result;
    }
}
