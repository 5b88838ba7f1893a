/*
 * A step that accepts only files ending in .jar; the test is case-sensitive, so .JAR is not
 * accepted.
 */
package unnamed;

import java.io.File;
import java.util.Map;

class JarStep extends Step {
    JarStep(Map<String, String> settings, File targetDir, boolean extended) {
        super(settings, targetDir, extended);
    }

    @Override
    boolean accepts(String fileName) {
        return fileName.endsWith(".jar");
    }
}
