/*
 * Unpacks an application archive into a folder named after it, skipping entries already on disk
 * unless overwrite is set. The service descriptors it writes for the first time are recorded for
 * the later reflection analysis, keyed by path and valued with the archive's name. The listener is
 * told once, after every entry is done.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.AllArgsConstructor;

@AllArgsConstructor
class ArchiveExtractor implements AppExtractor {
    final File app;
    final Path targetDir;
    final boolean overwrite;
    final ExtractionListener listener;

    /**
     * Unzips the archive into targetDir/<name>_extracted. Each META-INF/services file new to
     * the disk goes into the map, with the archive's name.
     */
    @Override
    public Path extract(Map<Path, String> reflectionConfigFiles) throws IOException {
        // app.jar becomes targetDir/app.jar_extracted; createDirectories accepts an existing
        // folder, so a repeat run reuses it.
        Path dir = Files.createDirectories(targetDir.resolve(app.getName() + "_extracted"));
        try (ZipFile zip = new ZipFile(app)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                Path file = dir.resolve(entry.getName());
                // Checked before writing, so that overwriting an existing file doesn't count it as
                // new.
                boolean isNew = !Files.exists(file);
                // Directory entries are skipped because the parent folders are created for each
                // file anyway.
                if (entry.isDirectory() || !isNew && !overwrite) {
                    continue;
                }
                Files.createDirectories(file.getParent());
                try (InputStream in = zip.getInputStream(entry)) {
                    // REPLACE_EXISTING is needed when overwrite rewrites a file already there;
                    // without it Files.copy would throw.
                    Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                }
                // Only descriptors written for the first time are recorded, so a re-extraction
                // with overwrite adds none to the map.
                if (isNew && entry.getName().startsWith("META-INF/services/")) {
                    reflectionConfigFiles.put(file, app.getName());
                }
            }
        }
        listener.extracted(app.toPath(), dir);
        return dir;
    }
}
