/*
 * Static helpers for the analyzers. They write the class-path scope file, close resources without
 * throwing, and, in debug mode, dump each call graph's edges to a file under dotDir. RECORDED
 * links each dumped graph to its file until removeCallGraph in AbstractAnalyzer deletes both.
 */
package unnamed;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerability;

final class AnalysisUtils {
    /** Call graphs written by recordCallGraph, and their files. */
    static final Map<CallGraph<?>, File> RECORDED = new HashMap<>();

    private AnalysisUtils() {
    }

    /** Writes the class path: the application folder, then the jars, one per line. */
    static void writeScopeFile(String appDir, String appPath, String scopeFile, Set<String> jars) throws IOException {
        List<String> lines = new ArrayList<>();
        lines.add(appPath);
        lines.addAll(jars);
        Files.write(Paths.get(scopeFile), lines);
    }

    static void closeQuietly(Closeable closeable) {
        IOUtils.closeQuietly(closeable);
    }

    /** In debug mode, writes the graph's edges to dotDir/<cve>_<entryClass>.cg. */
    @SneakyThrows
    static void recordCallGraph(AnalysisLibVulnerability vulnerability, String entryClass, CallGraph<?> callGraph, AnalyzerConfig config) {
        // With debug off, nothing is written and RECORDED gets no entry.
        if (config.debug) {
            // For vulnerability V and entry class C, the file is dotDir/V_C.cg.
            File file = new File(config.dotDir, vulnerability.getVulnerability() + "_" + entryClass + ".cg");
            FileUtils.writeLines(file, callGraph.edges.entrySet().stream().map(e -> e.getKey() + " -> " + e.getValue()).collect(Collectors.toList()));
            RECORDED.put(callGraph, file);
        }
    }
}
