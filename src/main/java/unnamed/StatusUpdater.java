/*
 * Records a CVE's status for a library sha1 in the result's nested map, creating the per-sha1 map
 * on first use and replacing any earlier status.
 */
package unnamed;

import java.util.HashMap;

import org.whitesource.agent.via.api.VulnerabilityAnalysisResult;

class StatusUpdater {
    static void updateStatus(String sha1, VulnerabilityAnalysisResult.Status status, String cve, VulnerabilityAnalysisResult result) {
        result.getSha1ToCveToStatus().computeIfAbsent(sha1, k -> new HashMap<>()).put(cve, status);
    }
}
