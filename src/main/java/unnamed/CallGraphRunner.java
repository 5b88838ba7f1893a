/*
 * Keeps the settings map it is built with, and all instances share one logger.
 */
package unnamed;

import java.util.Map;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class CallGraphRunner {
    static final AnalysisLogger logger = new AnalysisLogger();
    final Map<String, String> settings;
}
