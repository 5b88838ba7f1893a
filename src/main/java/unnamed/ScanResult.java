/*
 * Pairs the dependencies sent for analysis with the vulnerability elements returned for them, both
 * set once by the all-args constructor.
 */
package unnamed;

import java.util.Collection;

import lombok.AllArgsConstructor;

import org.whitesource.agent.api.model.DependencyInfo;

import whitesource.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;

/** The dependencies kept for the scan and the server's answer for them. */
@AllArgsConstructor
public class ScanResult {
    final Collection<DependencyInfo> dependencies;
    final AnalysisVulnerabilityElements elements;
}
