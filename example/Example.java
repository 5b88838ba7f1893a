import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;
import org.whitesource.agent.api.model.DependencyInfo;
import org.whitesource.analysis.ar.nodes.ARClass;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARInvocation;
import org.whitesource.analysis.ar.nodes.ARType;
import unnamed.AnalyzerConfig;
import unnamed.CallGraph;
import unnamed.CallGraphBuilder;
import unnamed.DependencyConfig;
import unnamed.EuaMode;
import unnamed.ModuleLoaderResolver;
import unnamed.ReflectionAwareAnalyzer;
import unnamed.SourceLocation;
import unnamed.TransformerFactory;
import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import whitesource.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import whitesource.via.api.vulnerability.mapping.VulnerableElement;
import whitesource.via.api.vulnerability.update.AnalysisCodeInvocation;
import whitesource.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import whitesource.via.api.vulnerability.update.AnalysisVulnerableElement;
import whitesource.via.api.vulnerability.update.GlobalAnalysisResult;

/**
 * The library's example.
 * <pre>
 * js &lt;project-dir&gt; &lt;entry-file&gt;   prints the call edges of a JavaScript program
 * java &lt;app&gt; [&lt;dependency.jar&gt; ...] [&lt;id&gt;:&lt;class&gt;:&lt;method&gt; ...]
 *     plays the host of the Java analyzer and prints its report
 * </pre>
 */
public class Example {
  public static void main(String[] args) throws Exception {
    // With no arguments the selector is the empty string, so the default branch prints the usage
    // and exits with status 2.
    switch (args.length > 0 ? args[0] : "") {
      case "js":
        js(Paths.get(args[1]).toAbsolutePath(), args[2]);
        break;
      case "java":
        // Drops the mode word, so that inside java() the application archive is args[0].
        java(Arrays.copyOfRange(args, 1, args.length));
        break;
      default:
        System.err.println("usage: js <project-dir> <entry-file> | java <app> [<dependency.jar> ...] [<id>:<class>:<method> ...]");
        System.exit(2);
    }
  }

  /** One line per call edge: caller -> callee (file:line of the call). */
  private static void js(Path project, String entry) {
    TransformerFactory factory = new TransformerFactory();
    factory.moduleResolver = new ModuleLoaderResolver(project);
    ARType main = factory.typeFor(project.resolve(entry).toString());
    // The callback may only capture effectively final locals, so a one-element array carries the
    // graph out of the lambda. Each call overwrites the slot, so it keeps the last graph handed
    // over.
    CallGraph<?>[] graph = new CallGraph<?>[1];
    new CallGraphBuilder(System.err::println, factory, g -> {
      graph[0] = g;
      return false;
    }).solve(Set.of(main.getEntry()), Map.of(main, factory.newState()));
    // A TreeSet prints the edges in sorted order and drops identical lines, for example two
    // callers on the same line.
    Set<String> edges = new TreeSet<>();
    for (Object node : graph[0].nodes) {
      ARType callee = ((ARType) node).getEntry().getType();
      for (ARInvocation call : callee.getEntry().getCallers()) {
        ARType file = call.getParent();
        // Climbs the parent chain from the calling node to the ARFile that encloses it; that file
        // names the call's location.
        while (!(file instanceof ARFile)) {
          file = file.getParent();
        }
        SourceLocation at = factory.locationOf(call);
        // A call with no known source location is printed with "?" in place of its line number.
        edges.add(name(project, call.getParent()) + " -> " + name(project, callee) + " ("
            + name(project, file) + ":" + (at == null ? "?" : at.line) + ")");
      }
    }
    edges.forEach(System.out::println);
  }

  /**
   * Files are shown relative to the project when they lie under it, and by bare file name
   * otherwise. For example, /p/src/a.js with project /p gives "src/a.js". Other nodes get
   * "(anonymous)" for an empty name and are prefixed with their class's name when the parent is an
   * ARClass, giving for example "Foo.bar".
   */
  private static String name(Path project, ARType type) {
    if (type instanceof ARFile) {
      Path file = Paths.get(type.getName());
      return file.startsWith(project) ? project.relativize(file).toString() : file.getFileName().toString();
    }
    String name = type.getName().isEmpty() ? "(anonymous)" : type.getName();
    return type.getParent() instanceof ARClass ? type.getParent().getName() + "." + name : name;
  }

  /**
  * APP is the application archive. An argument ID:class:method names a vulnerable element under
  * the vulnerability ID; any other argument is a dependency jar. The system property "mode"
  * picks the analysis mode (default ReflectionAnalysis).
  */
  static void java(String[] args) throws Exception {
    List<DependencyInfo> dependencies = new ArrayList<>();
    // subList skips args[0], the archive. An argument that splits into exactly three parts on ':'
    // is an element, and everything else becomes a dependency.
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
        // owner() opens the jars collected above, so every dependency must already be in the list
        // before any element is grouped.
        byLibAndId.computeIfAbsent(List.of(owner(parts[1], dependencies), parts[0]), k -> new ArrayList<>())
            .add(new VulnerableElement(parts[1] + ":" + parts[2]));
      }
    }
    AnalysisVulnerabilityElements answer = new AnalysisVulnerabilityElements();
    // key.get(0), the owner's name, becomes the map key of the answer. Elements whose class no jar
    // holds all gather under "unknown".
    byLibAndId.forEach((key, elements) -> answer.getSha1ToElements().computeIfAbsent(key.get(0), k -> new ArrayList<>())
        .add(new AnalysisLibVulnerability(key.get(0), key.get(1), elements)));

    AnalyzerConfig config = new AnalyzerConfig();
    config.appPath = args[0];
    // Each run gets a fresh temporary dotDir, so the work and app folders the analyzer creates
    // beneath it never collide between runs.
    config.dotDir = Files.createTempDirectory("analysis").toString();
    // The property must match an EuaMode constant name exactly; any other value makes valueOf
    // throw IllegalArgumentException.
    config.euaMode = EuaMode.valueOf(System.getProperty("mode", "ReflectionAnalysis"));
    config.dependencyConfig = new DependencyConfig();
    ReflectionAwareAnalyzer analyzer = new ReflectionAwareAnalyzer(config);
    // The ServerSender ignores the dependencies it receives and always returns the answer built
    // above.
    GlobalAnalysisResult report = analyzer.analyze(dependencies, deps -> answer);

    System.out.println("== Report (mode " + config.euaMode + ")");
    // Prints one line per trace (vulnerability, element, library), then that trace's invocations
    // indented beneath it.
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

  /**
   * Returns the artifact id of the first dependency whose jar holds the class file; for example,
   * com.a.B is looked up as com/a/B.class. It returns "unknown" when no jar does. Each jar is
   * closed before the next is opened, and an unreadable jar's exception propagates out of java().
   */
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
