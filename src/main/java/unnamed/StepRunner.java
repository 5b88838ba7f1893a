/*
 * Runs a fixed list of copy steps against the same source paths; an IOException from one step
 * stops the rest.
 */
package unnamed;

import java.io.IOException;
import java.util.List;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class StepRunner {
    private final List<Step> steps;

    /** Runs the steps in order. */
    void run(String app, String appDir) throws IOException {
        for (Step step : steps) {
            step.run(app, appDir);
        }
    }
}
