/*
 * Path helpers for class scanning: they find jars under a folder, list the class files in a folder
 * or jar, and convert paths to class names and URLs.
 */
package unnamed;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;

final class PathUtils {
    private PathUtils() {
    }

    /** The jars under dir, in a new mutable set. */
    @SneakyThrows
    static Set<String> getClassPath(String dir) {
        // Files.walk descends into all subfolders, and the result is a new HashSet, so callers may
        // add entries.
        try (Stream<Path> files = Files.walk(Paths.get(dir))) {
            return files.map(Path::toString).filter(p -> p.endsWith(".jar")).collect(Collectors.toCollection(HashSet::new));
        }
    }

    /** Names of the classes in a jar, or in a folder and its jars. */
    @SneakyThrows
    static Set<String> getClassNames(String path) {
        // Example: for a folder, the class files in the folder and those in every jar under it are
        // named.
        Set<String> entries = getClassPath(path);
        entries.add(path);
        return ClassHierarchy.of(entries).classes.keySet();
    }

    /** The '/'-separated paths of the class files in a folder or jar, relative to it. */
    @SneakyThrows
    static List<String> classFiles(String entry) {
        Path root = Paths.get(entry);
        if (Files.isDirectory(root)) {
            try (Stream<Path> files = Files.walk(root)) {
                // Paths are made relative and use '/', so they can be passed to
                // ClassPathData.read; the root itself becomes an empty path and is filtered out.
                return files.map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'))
                        .filter(p -> p.endsWith(".class")).collect(Collectors.toList());
            }
        }
        try (ZipFile zip = new ZipFile(entry)) {
            return zip.stream().map(ZipEntry::getName).filter(n -> n.endsWith(".class")).collect(Collectors.toList());
        }
    }

    /** Example: "a/B.class" becomes "a.B". */
    static String toClassName(String path) {
        return FilenameUtils.removeExtension(path).replace('/', '.');
    }

    static String getExtension(String path) {
        return FilenameUtils.getExtension(path);
    }

    static boolean isUnder(String path, Set<String> roots) {
        // Path.startsWith compares whole name elements, so /a/bc is not under /a/b.
        return roots.stream().anyMatch(root -> Paths.get(path).startsWith(root));
    }

    @SneakyThrows
    static URL toUrl(String path) {
        // For an existing folder, toURI ends the URL with a slash, which URLClassLoader needs in
        // order to read it as a folder and not as a jar.
        return new File(path).toURI().toURL();
    }
}
