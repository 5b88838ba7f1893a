/*
 * A callback that is told of each extracted archive and its target folder.
 */
package unnamed;

import java.nio.file.Path;

public interface ExtractionListener {
    /** Called once per archive extracted into dir. */
    void extracted(Path archive, Path dir);
}
