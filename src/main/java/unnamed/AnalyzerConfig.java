/*
 * Settings a host fills in before it builds an analyzer. A mode check compares mode levels, so a
 * higher mode includes the lower ones.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

/** What a host sets before it creates an analyzer. */
public class AnalyzerConfig {
    public EuaMode euaMode;
    public String dotDir;
    public String appPath;
    public String tmpZipFolder;
    public boolean debug;
    @Getter
    public boolean filteringEnabled;
    @Getter
    public Object dependencyConfig;
    @Getter
    public Map<String, String> runnerSettings = new HashMap<>();

    /** Whether the mode's level is at least that of the given mode. */
    public boolean hasMode(EuaMode mode) {
        // euaMode must be set before this is called. A mode covers another when its level is at
        // least as high.
        return euaMode.level >= mode.level;
    }

    void prepare() throws IOException {
        // Doesn't fail if dotDir already exists.
        Files.createDirectories(Paths.get(dotDir));
    }

    String createTempDir(String prefix) throws IOException {
        return Files.createTempDirectory(prefix).toString();
    }
}
