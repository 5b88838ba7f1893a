/*
 * Turns a path into an absolute file against the working directory, without resolving '..'.
 */
package unnamed;

import java.io.File;

final class FileResolver {
    private FileResolver() {
    }

    static File resolve(String path) {
        return new File(path).getAbsoluteFile();
    }
}
