/*
 * Builds a class path from a scope file, taking every line unchanged as one entry.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

final class ClassPathLoader {
    private ClassPathLoader() {
    }

    /** The class path the scope file lists, one entry a line. */
    static ClassPathData load(String scopeFile, String name, ClassLoader parent) throws IOException {
        return new ClassPathData(name, Files.readAllLines(Paths.get(scopeFile)), parent);
    }
}
