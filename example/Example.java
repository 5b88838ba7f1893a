import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.whitesource.analysis.ar.nodes.ARClass;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARInvocation;
import org.whitesource.analysis.ar.nodes.ARType;
import unnamed.CallGraph;
import unnamed.CallGraphBuilder;
import unnamed.SourceLocation;
import unnamed.TransformerFactory;

/**
 * The library's example.
 * <pre>
 * js &lt;project-dir&gt; &lt;entry-file&gt;   prints the call edges of a JavaScript program
 * </pre>
 */
public class Example {
  public static void main(String[] args) throws Exception {
    switch (args.length > 0 ? args[0] : "") {
      case "js":
        js(Paths.get(args[1]).toAbsolutePath(), args[2]);
        break;
      default:
        System.err.println("usage: js <project-dir> <entry-file>");
        System.exit(2);
    }
  }

  /** One line per call edge: caller -> callee (file:line of the call). */
  private static void js(Path project, String entry) {
    TransformerFactory factory = new TransformerFactory();
    ARType main = factory.typeFor(project.resolve(entry).toString());
    CallGraph<?>[] graph = new CallGraph<?>[1];
    new CallGraphBuilder(System.err::println, factory, g -> {
      graph[0] = g;
      return false;
    }).solve(Set.of(main.getEntry()), Map.of(main, factory.newState()));
    Set<String> edges = new TreeSet<>();
    for (Object node : graph[0].nodes) {
      ARType callee = ((ARType) node).getEntry().getType();
      for (ARInvocation call : callee.getEntry().getCallers()) {
        ARType file = call.getParent();
        while (!(file instanceof ARFile)) {
          file = file.getParent();
        }
        SourceLocation at = factory.locationOf(call);
        edges.add(name(project, call.getParent()) + " -> " + name(project, callee) + " ("
            + name(project, file) + ":" + (at == null ? "?" : at.line) + ")");
      }
    }
    edges.forEach(System.out::println);
  }

  private static String name(Path project, ARType type) {
    if (type instanceof ARFile) {
      Path file = Paths.get(type.getName());
      return file.startsWith(project) ? project.relativize(file).toString() : file.getFileName().toString();
    }
    return type.getParent() instanceof ARClass ? type.getParent().getName() + "." + type.getName() : type.getName();
  }
}
