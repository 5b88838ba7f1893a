/*
 * Extracts an application and returns where it went.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

interface AppExtractor {
    /** Extracts the application; returns the folder it went to. */
    Path extract(Map<Path, String> reflectionConfigFiles) throws IOException;
}
