/*
 * Throttles progress logging: a percentage is written to the logger only once it has climbed step
 * points past the last one logged.
 */
package unnamed;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class ProgressReporter {
    private final AnalysisLogger logger;
    /**
     * Starting at -100 means a first report of 0 percent logs for any step up to 100.
     */
    private double last = -100;

    /** Logs when the progress moved at least step points since the last log. */
    void report(double percent, int step) {
        if (percent - last >= step) {
            last = percent;
            logger.log(String.format("Progress: %.0f%%", percent));
        }
    }
}
