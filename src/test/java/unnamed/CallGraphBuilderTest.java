/*
 * Tests call-graph building over small JavaScript projects written into a temporary directory.
 * Each test writes its files, then edges() turns each entry file into an ARType through
 * TransformerFactory, gives it a fresh state, runs CallGraphBuilder.solve and reads back the graph
 * the builder hands to its callback. Edges are rebuilt from each node's callers and named by file
 * name or Class.method, so the assertions compare plain strings.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.whitesource.analysis.AnalysisState;
import org.whitesource.analysis.ar.nodes.ARClass;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARInvocation;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.ARTypeEntry;

class CallGraphBuilderTest {
  @TempDir
  Path dir;

  private void write(String name, String code) throws Exception {
    Files.writeString(dir.resolve(name), code);
  }

  /**
   * A file is named by its file name alone, so "/tmp/x/main.js" gives "main.js"; a member of an
   * ARClass gets its class name as a prefix, e.g. "C.m", and a plain function gets just its own
   * name, e.g. "helper".
   */
  private static String name(ARType t) {
    if (t instanceof ARFile) {
      return Path.of(t.getName()).getFileName().toString();
    }
    return (t.getParent() instanceof ARClass ? t.getParent().getName() + "." : "") + t.getName();
  }

  /** Solves from the entry files and gives every edge as "caller -> callee". */
  private Set<String> edges(String... entries) {
    TransformerFactory factory = new TransformerFactory();
    // Module names are resolved against the temporary directory, so './util.js' and node_modules
    // packages are found there.
    factory.moduleResolver = new ModuleLoaderResolver(dir);
    Set<ARTypeEntry> starts = new HashSet<>();
    Map<ARType, AnalysisState> states = new HashMap<>();
    for (String entry : entries) {
      // Each entry's type is made from the entry's absolute path; its entry becomes one of the
      // solve starts, and it gets its own fresh state keyed by the type.
      ARType main = factory.typeFor(dir.resolve(entry).toString());
      starts.add(main.getEntry());
      states.put(main, factory.newState());
    }
    // A one-element array lets the lambda below store the graph, because a lambda can only capture
    // effectively final locals.
    CallGraph<?>[] graph = new CallGraph<?>[1];
    // The first argument ignores whatever it is given; the callback saves the graph and returns
    // false.
    new CallGraphBuilder(s -> { }, factory, g -> {
      graph[0] = g;
      return false;
    }).solve(starts, states);
    Set<String> edges = new TreeSet<>();
    // Edges are read from the callee side: every caller invocation of a node gives one edge from
    // the invocation's parent, and the TreeSet sorts them and keeps a repeated edge only once.
    for (Object n : graph[0].nodes) {
      ARType callee = ((ARType) n).getEntry().getType();
      for (ARInvocation call : callee.getEntry().getCallers()) {
        edges.add(name(call.getParent()) + " -> " + name(callee));
      }
    }
    return edges;
  }

  @Test
  void findsImportsCallsConstructorsMethodsRequireAndCollectionCalls() throws Exception {
    // main.js covers each call form once; gone is required from a file that does not exist, and
    // its call gone.x() must leave no edge that mentions "missing".
    write("util.js", "export function helper(x) { return x; }\n");
    write("lib.js", "function f() {}\nmodule.exports.f = f;\n");
    write("main.js", "import {helper} from './util.js';\nconst lib = require('./lib');\n"
        + "const gone = require('./missing');\nclass C { constructor(v) { this.v = v; } m() { return this.v; } }\n"
        + "function plain() {}\nhelper(1);\nplain();\nconst c = new C(1);\nc.m();\nlib.f();\n"
        + "var a = [];\na[0] = plain;\na[0]();\ngone.x();\n");
    Set<String> edges = edges("main.js");
    // Array writes and calls through an element show up as calls to WSCollection.add and
    // WSCollection.get, so a[0] = plain; a[0]() is seen as collection calls.
    for (String e : new String[] {"main.js -> util.js", "main.js -> helper", "main.js -> plain", "main.js -> C.constructor",
        "main.js -> C.m", "main.js -> lib.js", "main.js -> f", "main.js -> WSCollection.add", "main.js -> WSCollection.get"}) {
      assertTrue(edges.contains(e), e + " in " + edges);
    }
    assertTrue(edges.stream().noneMatch(e -> e.contains("missing")), edges.toString());
  }

  @Test
  void constructorDispatchesThroughAClassInALazilyLoadedFile() throws Exception {
    write("lib.js", "export class Greeter { constructor(name) { this.name = name; } greet() { return this.name; } }\n");
    write("main.js", "import {Greeter} from './lib.js';\nfunction make(n) { return new Greeter(n); }\n"
        + "const g = make('a');\ng.greet();\n");
    // Comparing the whole set also proves there are no extra edges; the constructor call is made
    // inside make, in a file reached only by import, and g.greet() resolves through the object
    // that make returns.
    assertEquals(Set.of("main.js -> lib.js", "main.js -> make", "make -> Greeter.constructor", "main.js -> Greeter.greet"),
        edges("main.js"));
  }

  @Test
  void packageImportsThroughTheResolverSuperCallsAndInheritedMethods() throws Exception {
    // pkg is resolved through node_modules/pkg/package.json, whose main field names start.js.
    Files.createDirectories(dir.resolve("node_modules/pkg"));
    write("node_modules/pkg/package.json", "{\"main\": \"start.js\"}");
    write("node_modules/pkg/start.js", "export default function start() {}\n");
    write("animal.js", "export class Animal { constructor(n) { this.n = n; } speak() {} sleep() {} }\n");
    write("main.js", "import pkg from 'pkg';\nimport {Animal} from './animal.js';\n"
        + "class Dog extends Animal { constructor(n) { super(n); } speak() { super.speak(); } }\n"
        + "const d = new Dog('r');\nd.speak();\nd.sleep();\n"
        + "const zoo = require('./zoo');\nclass Cat extends zoo.Animal { purr() { this.sleep(); } }\nnew Cat('c').purr();\n");
    write("zoo.js", "class Animal { sleep() {} }\nmodule.exports.Animal = Animal;\n");
    Set<String> edges = edges("main.js");
    // Dog's super calls must land on Animal's methods, d.sleep() must land on the inherited
    // Animal.sleep, and Cat's this.sleep() must land on the sleep of the Animal that zoo.js
    // exports.
    for (String e : new String[] {"main.js -> start.js", "Dog.constructor -> Animal.constructor", "Dog.speak -> Animal.speak",
        "main.js -> Animal.sleep", "Cat.purr -> Animal.sleep"}) {
      assertTrue(edges.contains(e), e + " in " + edges);
    }
  }

  @Test
  void importCycleBackToTheEntryFileCompletes() throws Exception {
    // main.js and lib.js require each other; the exact set shows that the solve finishes and the
    // cycle gives one edge each way.
    write("main.js", "const lib = require('./lib');\nfunction m() {}\nlib.f();\nm();\nmodule.exports.m = m;\n");
    write("lib.js", "const main = require('./main');\nfunction f() {}\nmodule.exports.f = f;\n");
    assertEquals(Set.of("main.js -> lib.js", "lib.js -> main.js", "main.js -> f", "main.js -> m"), edges("main.js"));
  }

  @Test
  void twoEntryFilesAreSolvedInOneRun() throws Exception {
    write("a.js", "function f() {}\nf();\n");
    write("b.js", "function g() {}\ng();\n");
    // Two starts solved in one run give only each file's own edge, and no edge crosses between
    // them.
    assertEquals(Set.of("a.js -> f", "b.js -> g"), edges("a.js", "b.js"));
  }

  @Test
  void parametersAreBoundAgainOnEachCall() throws Exception {
    write("main.js", "function run(cb) { cb(); }\nfunction a() {}\nfunction b() {}\nrun(a);\nrun(b);\n");
    // run is called with a and then with b; expecting both run -> a and run -> b shows that cb is
    // bound anew on each call.
    assertEquals(Set.of("main.js -> run", "run -> a", "run -> b"), edges("main.js"));
  }
}
