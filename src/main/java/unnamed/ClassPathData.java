/*
 * A class loader over folders and jars that also keeps the entry strings, in order, for scanning.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.List;

/** A class path of folders and jars. */
class ClassPathData extends URLClassLoader {
    final List<String> entries;

    ClassPathData(String name, List<String> entries, ClassLoader parent) {
        // The loader is built over URLs of the same entries that are kept, so scanning and loading
        // see the same paths.
        super(name, entries.stream().map(PathUtils::toUrl).toArray(URL[]::new), parent);
        this.entries = entries;
    }

    /** The bytes of a file on this class path, read without the shared jar cache. */
    byte[] read(String path) throws IOException {
        URLConnection connection = findResource(path).openConnection();
        // Without caching, the jar opened for this read is closed along with the stream instead of
        // staying open in the cache.
        connection.setUseCaches(false);
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
