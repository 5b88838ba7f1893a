/*
 * Tests ReflectionAwareAnalyzer end to end on jars that TestJars compiles from small Java sources:
 * an app whose Main calls lib.Util.run directly, lib.Other.vuln through Class.forName, and
 * lib.Impl.work through a lib.Base variable. Each test builds the jars, makes an analyzer for one
 * EuaMode, feeds it vulnerable elements written as "CVE class:method", and reads back traces and
 * per-CVE statuses. Other tests cover archive and scannable checks, copying of zip dependencies,
 * app extraction and the ordering of modes.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.TestJars.APP;
import static unnamed.TestJars.LIB;
import static unnamed.TestJars.analyze;
import static unnamed.TestJars.analyzer;
import static unnamed.TestJars.jar;
import static unnamed.TestJars.traces;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.whitesource.agent.api.model.DependencyInfo;
import org.whitesource.agent.via.api.VulnerabilityAnalysisResult.Status;

import whitesource.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import whitesource.via.api.vulnerability.update.GlobalAnalysisResult;

class ReflectionAwareAnalyzerTest {
    @TempDir
    Path dir;

    @Test
    void tracesReachedElementsAndResolvesStatuses() throws Exception {
        Path lib = jar(dir, "lib.jar", null, LIB);
        // app.jar is compiled against lib.jar, which analyze also takes as the one dependency,
        // under sha1 "s1".
        ReflectionAwareAnalyzer analyzer = analyzer(dir, EuaMode.JavaTypeAnalysis, jar(dir, "app.jar", null, APP, lib));
        // CVE-1 lists one reachable element and one class that is not in lib; CVE-3 lists only a
        // class that is absent; CVE-4 lists an element in lib that nothing calls.
        GlobalAnalysisResult report = analyze(analyzer, lib, "CVE-1 lib.Util:run lib.Gone:run", "CVE-3 lib.Missing:run", "CVE-4 lib.Util:unused");

        // A trace lists the calls from the entry point to the element as "class.method".
        assertEquals(List.of(List.of("app.Main.main", "lib.Util.run")), traces(report, "lib.Util:run"));
        assertEquals(List.of(), traces(report, "lib.Util:unused"));
        // lib.Other:vuln is not among this run's elements, so it has no trace.
        assertEquals(List.of(), traces(report, "lib.Other:vuln"));
        // Status is kept per CVE: CVE-1 succeeds even though one of its elements is missing, CVE-4
        // succeeds with no trace, and CVE-3, whose only class is absent, fails.
        assertEquals(Map.of("CVE-1", Status.SUCCESS, "CVE-3", Status.FAILURE, "CVE-4", Status.SUCCESS),
                analyzer.getResult().getSha1ToCveToStatus().get("s1"));
    }

    @Test
    void reflectionPassTracesClassForName() throws Exception {
        Path lib = jar(dir, "lib.jar", null, LIB);
        // ReflectionAnalysis follows Class.forName("lib.Other") and getMethod("vuln"), so the
        // reflective call gives a trace.
        GlobalAnalysisResult report = analyze(analyzer(dir, EuaMode.ReflectionAnalysis, jar(dir, "app.jar", null, APP, lib)), lib, "CVE-2 lib.Other:vuln");

        assertEquals(List.of(List.of("app.Main.main", "lib.Other.vuln")), traces(report, "lib.Other:vuln"));
    }

    @Test
    void callThroughOverriddenSupertypeMethodCarriesNote() throws Exception {
        Path lib = jar(dir, "lib.jar", null, LIB);
        GlobalAnalysisResult report = analyze(analyzer(dir, EuaMode.JavaTypeAnalysis, jar(dir, "app.jar", null, APP, lib)), lib, "CVE-5 lib.Impl:work");

        // Main calls work on a lib.Base variable; the trace reaches lib.Impl.work and marks the
        // calling frame with the override note.
        assertEquals(List.of(List.of("app.Main.main (overridden by a vulnerable method)", "lib.Impl.work")), traces(report, "lib.Impl:work"));
    }

    @Test
    void answersHostQuestions() throws Exception {
        // Both jars are compiled with --release 8, so their class files are old enough for
        // DeepAnalysis to stay in effect, as the checks at the end show.
        Path lib = jar(dir, "lib.jar", "8", LIB);
        Path app = jar(dir, "app.jar", "8", APP, lib);
        ReflectionAwareAnalyzer analyzer = analyzer(dir, EuaMode.DeepAnalysis, app);
        for (String name : List.of("a.jar", "a.war", "a.ear", "a.zip")) {
            // Copies of a real jar count as archives under each of the four extensions.
            assertTrue(analyzer.isArchive(Files.copy(lib, dir.resolve(name)).toFile()));
        }
        // A .zip that is not really a zip, and a directory, are not archives but are still
        // scannable; a .txt file is neither.
        File corrupt = Files.writeString(dir.resolve("bad.zip"), "no zip").toFile();
        assertFalse(analyzer.isArchive(corrupt));
        assertFalse(analyzer.isArchive(dir.toFile()));
        assertTrue(analyzer.isScannable(corrupt));
        assertTrue(analyzer.isScannable(dir.toFile()));
        assertFalse(analyzer.isScannable(Files.writeString(dir.resolve("a.txt"), "").toFile()));

        // zipped has one zip child; runtime is a jar with scope runtime.
        DependencyInfo zipped = new DependencyInfo("g", "z", dir.resolve("a.zip").toString(), "zip", null);
        zipped.getChildren().add(new DependencyInfo("g", "c", Files.copy(lib, dir.resolve("c.zip")).toString(), "zip", null));
        DependencyInfo runtime = new DependencyInfo("g", "r", lib.toString(), "jar", "runtime");
        List<DependencyInfo> kept = new ArrayList<>(analyzer.copyZipDependencies(new AnalysisVulnerabilityElements(), List.of(zipped, runtime), "java"));
        assertEquals(List.of(zipped, runtime), kept);
        // Both dependencies come back in order, and each zip, including the nested child, now
        // points at an existing .jar file and has type jar.
        for (DependencyInfo dep : List.of(zipped, zipped.getChildren().get(0))) {
            assertTrue(dep.getSystemPath().endsWith(".jar") && new File(dep.getSystemPath()).isFile() && dep.getType().equals("jar"));
        }
        analyzer.cleanup();
        // With JavaTypeAnalysis and only the runtime-scoped jar, the result is empty, and a null
        // elements argument is accepted.
        assertEquals(List.of(), analyzer(dir, EuaMode.JavaTypeAnalysis, app).copyZipDependencies(null, List.of(runtime), "java"));

        // Old class files keep DeepAnalysis, whose graph follows Class.forName; Java 17 ones switch to RoughAnalysis.
        assertEquals(List.of(List.of("app.Main.main", "lib.Other.vuln")), traces(analyze(analyzer, lib, "CVE-2 lib.Other:vuln"), "lib.Other:vuln"));
        assertEquals(EuaMode.DeepAnalysis, analyzer.config.euaMode);
        // No --release is given, so the class files take the running compiler's version.
        ReflectionAwareAnalyzer newer = analyzer(dir, EuaMode.DeepAnalysis, jar(dir, "app17.jar", null, APP, lib));
        analyze(newer, lib, "CVE-1 lib.Util:run");
        assertEquals(EuaMode.RoughAnalysis, newer.config.euaMode);
    }

    @Test
    void analyzeAppGivesEntryKindsAndRejectsClasslessApps() throws Exception {
        // A service registered in META-INF/services for java.lang.Runnable adds a second kind of
        // entry.
        Map<String, String> files = new HashMap<>(APP);
        files.put("app/Service.java", "package app; public class Service implements Runnable { public void run() {} }");
        files.put("META-INF/services/java.lang.Runnable", "# services\napp.Service\n");
        Path lib = jar(dir, "lib.jar", null, LIB);
        ReflectionAwareAnalyzer analyzer = analyzer(dir, EuaMode.JavaTypeAnalysis, jar(dir, "app.jar", null, files, lib));
        Map<Path, String> configs = new HashMap<>();
        // The same configs map goes through extraction and then through analyzeApp; the extraction
        // callback does nothing here.
        Path extracted = analyzer.extractApp(analyzer.config.appPath, configs, (a, d) -> { });
        File work = dir.resolve("dot/work").toFile();
        work.mkdirs();
        // The work folder lies under the config's dotDir and is created before the call.
        DependencyResult result = analyzer.analyzeApp(null, extracted.toString(), work, new AnalysisContext(), configs);

        // Main is found as a MAIN entry and Service as a SERVICE entry, and both class names are
        // traced.
        assertEquals(Set.of(EntryKey.MAIN, EntryKey.SERVICE), result.getEntries());
        assertEquals(Set.of("app.Main", "app.Service"), result.getTraceClassNames());
        Path noClasses = jar(dir, "empty.jar", null, Map.of("readme.txt", "x"));
        Path emptyEar = TestJars.zip(dir.resolve("empty.ear"), Map.of("empty.jar", Files.readAllBytes(noClasses)));
        // A jar with no class file, and an ear wrapping only such a jar, are both rejected with
        // AppPathException.
        for (Path app : List.of(noClasses, emptyEar)) {
            assertThrows(AppPathException.class, () -> analyzer.extractApp(app.toString(), new HashMap<>(), (a, d) -> { }));
        }
    }

    @Test
    void earExtractionUnpacksNestedWars() throws Exception {
        // The war's Main.class holds text, not a class file; only its extracted path is checked
        // below.
        Path war = jar(dir, "web.war", null, Map.of("WEB-INF/classes/app/Main.class", "x"));
        Path ear = TestJars.zip(dir.resolve("app.ear"), Map.of("web.war", Files.readAllBytes(war), "lib/x.jar", Files.readAllBytes(war)));
        List<Path> extracted = new ArrayList<>();
        // The callback records only the file name of each archive it is given.
        Path out = analyzer(dir, EuaMode.JavaTypeAnalysis, ear).extractApp(ear.toString(), new HashMap<>(), (a, d) -> extracted.add(a.getFileName()));

        // The nested war is unpacked into a folder named after it with _extracted added.
        assertTrue(Files.isRegularFile(out.resolve("web.war_extracted/WEB-INF/classes/app/Main.class")));
        // Only app.ear and web.war are reported, in that order; lib/x.jar, which holds the same
        // war bytes, is not extracted.
        assertEquals(List.of(Path.of("app.ear"), Path.of("web.war")), extracted);
    }

    @Test
    void modesRiseInOrder() {
        AnalyzerConfig config = new AnalyzerConfig();
        config.euaMode = EuaMode.ReflectionAnalysis;
        // hasMode is true for the set mode and for every lower one, so ReflectionAnalysis includes
        // RoughAnalysis and JavaTypeAnalysis but not DeepAnalysis.
        assertTrue(config.hasMode(EuaMode.RoughAnalysis) && config.hasMode(EuaMode.JavaTypeAnalysis) && config.hasMode(EuaMode.ReflectionAnalysis));
        assertFalse(config.hasMode(EuaMode.DeepAnalysis));
    }
}
