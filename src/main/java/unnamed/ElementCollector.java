/*
 * Base for collectors that match vulnerable elements to scanned classes. Subclasses fill in
 * collect, which keeps the element lists per vulnerability and a set of overriding elements.
 */
package unnamed;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import whitesource.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import whitesource.via.api.vulnerability.mapping.VulnerableElement;

abstract class ElementCollector {
    /** The elements found in the scanned classes, per vulnerability. */
    final Map<AnalysisLibVulnerability, List<VulnerableElement>> elementsByVulnerability = new LinkedHashMap<>();
    /** The elements whose method overrides a method of a scanned supertype. */
    @Getter
    private final Set<VulnerableElement> vulnerableElements = new HashSet<>();

    abstract void collect(String appPath, AnalysisVulnerabilityElements elements);
}
