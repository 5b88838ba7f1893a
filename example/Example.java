package example;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.whitesource.agent.api.model.DependencyInfo;

import unnamed.AnalyzerConfig;
import unnamed.DependencyConfig;
import unnamed.EuaMode;
import unnamed.ReflectionAwareAnalyzer;
import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import whitesource.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import whitesource.via.api.vulnerability.mapping.VulnerableElement;
import whitesource.via.api.vulnerability.update.AnalysisCodeInvocation;
import whitesource.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import whitesource.via.api.vulnerability.update.AnalysisVulnerableElement;
import whitesource.via.api.vulnerability.update.GlobalAnalysisResult;

/** Runs the analyzers the way a host does. */
public class Example {
    public static void main(String[] args) throws Exception {
        switch (args[0]) {
            case "java":
                java(Arrays.copyOfRange(args, 1, args.length));
                break;
            case "js":
                // JavaScript mode
                break;
            default:
                System.err.println("usage: java APP [DEP.jar ...] [ID:class:method ...]");
        }
    }

    /**
     * APP is the application archive. An argument ID:class:method names a vulnerable element under
     * the vulnerability ID; any other argument is a dependency jar. The system property "mode"
     * picks the analysis mode (default ReflectionAnalysis).
     */
    static void java(String[] args) throws Exception {
        List<DependencyInfo> dependencies = new ArrayList<>();
        for (String arg : Arrays.asList(args).subList(1, args.length)) {
            if (arg.split(":").length != 3) {
                dependencies.add(new DependencyInfo("example", new File(arg).getName(), arg, "jar", null));
            }
        }
        // Each element belongs to the dependency that holds its class, keyed by the jar's name.
        Map<List<String>, List<VulnerableElement>> byLibAndId = new LinkedHashMap<>();
        for (String arg : args) {
            String[] parts = arg.split(":");
            if (parts.length == 3) {
                byLibAndId.computeIfAbsent(List.of(owner(parts[1], dependencies), parts[0]), k -> new ArrayList<>())
                        .add(new VulnerableElement(parts[1] + ":" + parts[2]));
            }
        }
        AnalysisVulnerabilityElements answer = new AnalysisVulnerabilityElements();
        byLibAndId.forEach((key, elements) -> answer.getSha1ToElements().computeIfAbsent(key.get(0), k -> new ArrayList<>())
                .add(new AnalysisLibVulnerability(key.get(0), key.get(1), elements)));

        AnalyzerConfig config = new AnalyzerConfig();
        config.appPath = args[0];
        config.dotDir = Files.createTempDirectory("analysis").toString();
        config.euaMode = EuaMode.valueOf(System.getProperty("mode", "ReflectionAnalysis"));
        config.dependencyConfig = new DependencyConfig();
        ReflectionAwareAnalyzer analyzer = new ReflectionAwareAnalyzer(config);
        GlobalAnalysisResult report = analyzer.analyze(dependencies, deps -> answer);

        System.out.println("== Report (mode " + config.euaMode + ")");
        report.getSha1ToVulnerableElements().forEach((lib, elements) -> {
            for (AnalysisVulnerableElement element : elements) {
                for (AnalysisVulnerabilityTrace trace : element.getVulnerableTraces()) {
                    System.out.println(trace.getVulnerability() + " " + element.getElement() + " (" + lib + ")");
                    for (AnalysisCodeInvocation call : trace.getCodeInvocations()) {
                        System.out.println("    " + call.getClassName() + "." + call.getMethodName());
                    }
                }
            }
        });
        analyzer.getResult().getSha1ToCveToStatus().forEach((lib, statuses) ->
                statuses.forEach((id, status) -> System.out.println(id + " (" + lib + "): " + status)));
    }

    private static String owner(String className, List<DependencyInfo> dependencies) throws Exception {
        for (DependencyInfo dependency : dependencies) {
            try (ZipFile jar = new ZipFile(dependency.getSystemPath())) {
                if (jar.getEntry(className.replace('.', '/') + ".class") != null) {
                    return dependency.getArtifactId();
                }
            }
        }
        return "unknown";
    }
}
