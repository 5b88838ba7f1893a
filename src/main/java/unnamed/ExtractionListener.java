package unnamed;

import java.nio.file.Path;

interface ExtractionListener {
    /** Called once per archive extracted into dir. */
    void extracted(Path archive, Path dir);
}
