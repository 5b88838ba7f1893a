/*
 * Turns a chain of method references into the trace type of the vulnerability API.
 */
package unnamed;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import whitesource.via.api.vulnerability.update.AnalysisCodeInvocation;
import whitesource.via.api.vulnerability.update.AnalysisVulnerabilityTrace;

/** The calls from an entry method to a vulnerable element. */
@AllArgsConstructor
class CallTrace {
    final String element;
    final List<MethodRef> calls;

    AnalysisVulnerabilityTrace toTrace(String cve) {
        // Each call keeps only its class and method name, the descriptor is dropped, and the order
        // of the calls is kept.
        return new AnalysisVulnerabilityTrace(cve, calls.stream()
                .map(call -> new AnalysisCodeInvocation(call.className, call.methodName)).collect(Collectors.toList()));
    }
}
