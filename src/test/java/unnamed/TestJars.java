/*
 * Builds test archives from in-memory sources and runs the analyzer the way a host would. jar
 * writes the files to a temp folder, compiles the .java ones with the system compiler against the
 * given class path, and zips the class files together with the non-Java entries; zip writes any
 * name-to-bytes map. analyzer wraps a config for one app and mode, analyze feeds it one dependency
 * with fixed answers under sha1 "s1", and traces reads the report back as lists of "class.method".
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.whitesource.agent.api.model.DependencyInfo;

import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import whitesource.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import whitesource.via.api.vulnerability.mapping.VulnerableElement;
import whitesource.via.api.vulnerability.update.AnalysisVulnerableElement;
import whitesource.via.api.vulnerability.update.GlobalAnalysisResult;

/** Builds small archives from Java sources, and runs the analyzer over them as a host does. */
final class TestJars {
    /**
     * Util has one called and one uncalled method, and Impl overrides Base.work, so a call made
     * through Base can reach Impl.
     */
    static final Map<String, String> LIB = Map.of(
            "lib/Util.java", "package lib; public class Util { public static void run() {} public static void unused() {} }",
            "lib/Other.java", "package lib; public class Other { public static void vuln() {} }",
            "lib/Base.java", "package lib; public class Base { public void work() {} }",
            "lib/Impl.java", "package lib; public class Impl extends Base { public void work() {} }");
    /**
     * Main reaches Util.run directly, Other.vuln only by reflection, and Impl.work only through a
     * Base variable.
     */
    static final Map<String, String> APP = Map.of("app/Main.java", "package app; public class Main {"
            + " public static void main(String[] a) throws Exception { lib.Util.run();"
            + " Class.forName(\"lib.Other\").getMethod(\"vuln\").invoke(null); lib.Base b = new lib.Impl(); b.work(); } }");

    /** Zips the files into dir/name; .java files are compiled (with --release if given) first. */
    static Path jar(Path dir, String name, String release, Map<String, String> files, Path... classPath) throws Exception {
        Path src = Files.createTempDirectory(dir, "src");
        Path out = Files.createTempDirectory(dir, "out");
        // The class path is joined with ":", the Unix-style separator; with no class path the -cp
        // value is an empty string.
        List<String> args = new ArrayList<>(List.of("-d", out.toString(), "-cp",
                Arrays.stream(classPath).map(Path::toString).collect(Collectors.joining(":"))));
        if (release != null) {
            args.addAll(List.of("--release", release));
        }
        // A TreeMap sorts the entries by name, so the archive order is the same on every run.
        Map<String, byte[]> entries = new TreeMap<>();
        for (Map.Entry<String, String> file : files.entrySet()) {
            Path path = src.resolve(file.getKey());
            Files.createDirectories(path.getParent());
            Files.writeString(path, file.getValue());
            // Non-Java files are still written to src, but they go into the archive as their text
            // bytes, e.g. a services file or a fake Main.class.
            if (file.getKey().endsWith(".java")) {
                args.add(path.toString());
            } else {
                // getBytes uses the platform default charset.
                entries.put(file.getKey(), file.getValue().getBytes());
            }
        }
        // Options are all added before the sources, so the last argument is a source file exactly
        // when at least one .java file was given; a map such as {"readme.txt"} therefore skips
        // compiling.
        if (args.get(args.size() - 1).endsWith(".java")) {
            // A nonzero exit from the compiler fails the test; the null streams make it use the
            // standard streams.
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        }
        // Every compiled file under out is added by its path relative to out, e.g. lib/Util.class,
        // and it replaces any plain entry with the same name.
        try (Stream<Path> classes = Files.walk(out)) {
            for (Path path : classes.filter(Files::isRegularFile).collect(Collectors.toList())) {
                entries.put(out.relativize(path).toString(), Files.readAllBytes(path));
            }
        }
        return zip(dir.resolve(name), entries);
    }

    static Path zip(Path file, Map<String, byte[]> entries) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
        return file;
    }

    static ReflectionAwareAnalyzer analyzer(Path dir, EuaMode mode, Path app) {
        AnalyzerConfig config = new AnalyzerConfig();
        config.appPath = app.toString();
        config.dotDir = dir.resolve("dot").toString();
        config.euaMode = mode;
        config.dependencyConfig = new DependencyConfig();
        return new ReflectionAwareAnalyzer(config);
    }

    /** Runs analyze with lib as the one dependency; each vulnerability is "ID element...". */
    static GlobalAnalysisResult analyze(ReflectionAwareAnalyzer analyzer, Path lib, String... vulnerabilities) throws Exception {
        AnalysisVulnerabilityElements answer = new AnalysisVulnerabilityElements();
        for (String vulnerability : vulnerabilities) {
            // The string is split on single spaces, so "CVE-1 lib.Util:run lib.Gone:run" gives the
            // id CVE-1 and two elements.
            String[] parts = vulnerability.split(" ");
            List<VulnerableElement> elements = Arrays.stream(parts, 1, parts.length).map(VulnerableElement::new).collect(Collectors.toList());
            // All vulnerabilities go under the one sha1 "s1", in the order given.
            answer.getSha1ToElements().computeIfAbsent("s1", k -> new ArrayList<>()).add(new AnalysisLibVulnerability("s1", parts[0], elements));
        }
        // The callback ignores the dependency list it receives and always returns the same
        // prepared answer.
        return analyzer.analyze(List.of(new DependencyInfo("g", "lib", lib.toString(), "jar", null)), deps -> answer);
    }

    /** The calls ("class.method") of each trace reported for the element. */
    static List<List<String>> traces(GlobalAnalysisResult report, String element) {
        // Traces from every sha1 are pooled; an element that is missing from the report, and one
        // that has no trace, both give an empty list.
        return report.getSha1ToVulnerableElements().values().stream().flatMap(List::stream)
                .filter(e -> e.getElement().equals(element)).map(AnalysisVulnerableElement::getVulnerableTraces).flatMap(List::stream)
                .map(t -> t.getCodeInvocations().stream().map(c -> c.getClassName() + "." + c.getMethodName()).collect(Collectors.toList()))
                .collect(Collectors.toList());
    }
}
