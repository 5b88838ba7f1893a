/*
 * Finds the newest class file format used in a jar or folder by reading the header of each class.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

final class ClassVersionChecker {
    private ClassVersionChecker() {
    }

    /** The highest major class file version in a jar or folder, or null if it holds no class. */
    static Integer getMaxClassVersion(Path path) throws IOException {
        Integer max = null;
        try (ClassPathData data = new ClassPathData(null, List.of(path.toString()), null)) {
            for (String file : PathUtils.classFiles(path.toString())) {
                byte[] bytes = data.read(file);
                // Bytes 6 and 7 of a class file hold the big-endian major version; example: 0x00
                // 0x34 gives 52.
                int version = (bytes[6] & 0xff) << 8 | bytes[7] & 0xff;
                max = max == null ? version : Math.max(max, version);
            }
        }
        return max;
    }
}
