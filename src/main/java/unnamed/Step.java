/*
 * Base of the copy steps: run copies one source tree into targetDir, and each subclass decides by
 * file name which files come along.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/** Copies the files it accepts into the target dir, keeping their relative paths. */
abstract class Step {
    private final File targetDir;
    /** Whether it copies from the dependency folder instead of the application. */
    private final boolean extended;

    Step(Map<String, String> settings, File targetDir, boolean extended) {
        this.targetDir = targetDir;
        this.extended = extended;
    }

    abstract boolean accepts(String fileName);

    void run(String app, String appDir) throws IOException {
        // Directories always pass the filter so the walk reaches nested files; extended selects
        // appDir as the source, otherwise app is copied.
        FileUtils.copyDirectory(new File(extended ? appDir : app), targetDir, f -> f.isDirectory() || accepts(f.getName()));
    }
}
