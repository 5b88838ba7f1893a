/*
 * Unpacks an ear, then unpacks each module archive found at its top level into the same folder.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Extracts an ear, then each war and jar at its top level beside them. */
class EarExtractor extends ArchiveExtractor {
    EarExtractor(File app, Path targetDir, ExtractionListener listener) {
        super(app, targetDir, true, listener);
    }

    @Override
    public Path extract(Map<Path, String> reflectionConfigFiles) throws IOException {
        Path dir = super.extract(reflectionConfigFiles);
        List<Path> modules;
        // Only the top level is listed, so archives in subfolders are not unpacked here; the
        // listing is collected first so its stream is closed before any extraction.
        try (Stream<Path> files = Files.list(dir)) {
            modules = files.filter(p -> p.toString().endsWith(".war") || p.toString().endsWith(".jar")).collect(Collectors.toList());
        }
        for (Path module : modules) {
            // Every module is unpacked into dir itself, so their contents merge.
            new ArchiveExtractor(module.toFile(), dir, true, listener).extract(reflectionConfigFiles);
        }
        return dir;
    }
}
