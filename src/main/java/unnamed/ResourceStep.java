/*
 * Specialises Step with a name test, so the shared copy walk brings over everything except class
 * files and jars; the test is a case-sensitive suffix check.
 */
package unnamed;

import java.io.File;
import java.util.Map;

/** Copies what is neither a class file nor a jar. */
class ResourceStep extends Step {
    ResourceStep(Map<String, String> settings, File targetDir, boolean extended) {
        super(settings, targetDir, extended);
    }

    @Override
    boolean accepts(String fileName) {
        return !fileName.endsWith(".class") && !fileName.endsWith(".jar");
    }
}
