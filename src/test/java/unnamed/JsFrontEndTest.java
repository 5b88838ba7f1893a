/*
 * Tests the JavaScript front end: module name resolution and the conversion of parsed scripts into
 * Vertex graphs. convert parses one file with CfgProvider, builds a JsGraphBuilder with the file's
 * mapping and module resolver (either may be null), and converts the script node into a
 * BlockVertex. body and text then flatten a block's statement chain into short strings such as
 * "f=<util.js>.f", so each test can compare whole lists.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.whitesource.transpiler.TranspileMapping;
import com.whitesource.transpiler.Transpiler;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsFrontEndTest {
  @TempDir
  Path root;

  /**
   * Parent folders are created first so that names like "node_modules/pkg/index.js" can be
   * written; the written path is returned.
   */
  private Path write(String name, String code) throws Exception {
    Path p = root.resolve(name);
    Files.createDirectories(p.getParent());
    return Files.writeString(p, code);
  }

  private BlockVertex convert(Path file, TranspileMapping mapping, ModuleResolver resolver) {
    CfgProvider cfg = new CfgProvider();
    cfg.parseFiles(List.of(file), root);
    // A null mapping leaves locations as parsed, as the last test shows.
    JsGraphBuilder builder = new JsGraphBuilder(cfg, file, new Transpiler.Result(file, mapping));
    builder.moduleResolver = resolver;
    return (BlockVertex) builder.convertNode(cfg.compiler.getScriptNode(CfgProvider.name(root, file)));
  }

  /** The statement chain of a block, each vertex written out. */
  private static List<String> body(BlockVertex block) {
    List<String> out = new ArrayList<>();
    // The walk starts after the block's entry vertex, so the entry itself is never written; it
    // stops at a vertex with no successor or after 50 entries, which keeps a looping chain from
    // running forever.
    for (Vertex v = block.entry(); !v.successors().isEmpty() && out.size() < 50; ) {
      // next() follows only the first successor, so any other branch is never written.
      v = v.next();
      out.add(text(v));
    }
    return out;
  }

  private static String text(Vertex v) {
    if (v instanceof CallVertex) {
      CallVertex c = (CallVertex) v;
      return text(c.callee) + c.arguments.stream().map(JsFrontEndTest::text).collect(Collectors.joining(",", "(", ")"));
    }
    if (v instanceof IdentifierVertex) return ((IdentifierVertex) v).name();
    if (v instanceof PropertyAccessVertex) return text(((PropertyAccessVertex) v).object) + "." + ((PropertyAccessVertex) v).name;
    if (v instanceof AssignmentVertex) return text(((AssignmentVertex) v).left) + "=" + text(((AssignmentVertex) v).right);
    if (v instanceof ModuleRefVertex) {
      String path = ((ModuleRefVertex) v).path;
      return (v instanceof ModuleStarRefVertex ? "*" : "") + "<" + (path == null ? null : Path.of(path).getFileName()) + ">";
    }
    if (v instanceof ReturnVertex) return "return " + text(((ReturnVertex) v).value);
    // Numbers are cast to int, so 1.5 would print as 1.
    if (v instanceof NumberVertex) return String.valueOf((int) ((NumberVertex) v).value);
    if (v instanceof StringVertex) return "'" + ((StringVertex) v).value + "'";
    // A null vertex prints as empty, which gives "return " for a bare return and "n=" for let n;
    // any other kind prints as its class name.
    return v == null ? "" : v.getClass().getSimpleName();
  }

  @Test
  void silentStreamDropsEverything() {
    DiscardingBuffer buffer = new DiscardingBuffer();
    new PrintStream(buffer, true).println("dropped");
    new SilentPrintStream().println("dropped");
    assertEquals(0, buffer.size());
  }

  @Test
  void moduleLoaderResolvesRelativeBareAndPackageMainNames() throws Exception {
    write("lib/b.js", "export const b = 1;");
    write("node_modules/pkg/index.js", "module.exports = 1;");
    write("node_modules/mainpkg/dist/m.js", "module.exports = 2;");
    write("node_modules/mainpkg/package.json", "{\"main\": \"dist/m.js\"}");
    Path from = write("a.js", "");
    ModuleLoaderResolver resolver = new ModuleLoaderResolver(root);
    // Relative names resolve with or without the .js extension and come back relative to root; the
    // bare package name comes back as the rooted "/node_modules/pkg/index.js", while the
    // package.json main gives a relative path.
    assertEquals(Path.of("lib/b.js"), resolver.resolveModule("./lib/b", from));
    assertEquals(Path.of("lib/b.js"), resolver.resolveModule("./lib/b.js", from));
    assertEquals(Path.of("/node_modules/pkg/index.js"), resolver.resolveModule("pkg", from));
    assertEquals(Path.of("node_modules/mainpkg/dist/m.js"), resolver.resolveModule("mainpkg", from));
    // A file that does not exist gives null, not an exception.
    assertNull(resolver.resolveModule("./missing", from));
  }

  @Test
  void convertsImportsRequireAndCollectionsIntoModuleRefs() throws Exception {
    write("lib/util.js", "export function f() {}");
    write("node_modules/pkg/index.js", "module.exports = 1;");
    Path a = write("a.js", "import d, {f, f as g} from './lib/util';\nimport * as all from './lib/util.js';\n"
        + "import './lib/util';\nconst p = require('pkg');\nconst none = require('./none');\n"
        + "var arr = [1];\narr[0] = f;\narr[0]();\n");
    BlockVertex script = convert(a, null, new ModuleLoaderResolver(root));
    // Default and named imports become references to util.js, named ones with a property; import *
    // is starred; a bare import is a lone reference; an unresolved require gives <null>; an array
    // literal becomes a reference to WSCollection.js, and index writes and reads become
    // add(value,index) and get(index).
    assertEquals(List.of("d=<util.js>", "f=<util.js>.f", "g=<util.js>.f", "all=*<util.js>", "<util.js>",
        "p=<index.js>", "none=<null>", "arr=<WSCollection.js>", "arr.add(f,0)", "arr.get(0)()"), body(script));
  }

  @Test
  void classGetsNoOpConstructorAndFieldsAfterSuper() throws Exception {
    // B's constructor assigns this.z before super(); the expected order puts field y right after
    // super() and before this.w, and A, which has no constructor, gets one named constructor
    // holding only x's initializer.
    Path a = write("a.js", "class A { x = 1; }\nclass B extends A { y = 2; constructor() { this.z = 0; super(); this.w = 3; } }\n");
    List<BlockVertex> classes = convert(a, null, null).children();
    FunctionVertex noop = (FunctionVertex) classes.get(0).children().get(0);
    assertEquals("constructor", noop.name);
    assertEquals(List.of("this.x=1"), body(noop));
    FunctionVertex ctor = (FunctionVertex) classes.get(1).children().get(0);
    assertEquals(List.of("this.z=0", "super()", "this.y=2", "this.w=3"), body(ctor));
  }

  @Test
  void bodiesEndingInLoopsOrIfsBareReturnsRegexFlagsAndBareDeclarationsConvert() throws Exception {
    Path a = write("a.js", "function l(a) { while (a) { b(); } }\nfunction i(a) { if (a) { b(); } }\n"
        + "function r() { return; }\nvar re = /a/g;\nlet n, m = 1;\n");
    // Conversion must finish within 20 seconds; assertTimeoutPreemptively runs it on another
    // thread and fails the test once that time has passed.
    BlockVertex script = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> convert(a, null, null));
    // The regex /a/g comes out as the string 'a' without its flags; let n with no initializer
    // becomes an assignment with an empty right side; the function declarations add no statement
    // to the script body.
    assertEquals(List.of("re='a'", "n=", "m=1"), body(script));
    // The while body loops back to the test a, so the chain repeats, and only its first three
    // entries are compared.
    assertEquals(List.of("a", "b()", "a"), body(script.children().get(0)).subList(0, 3));
    assertEquals(List.of("a", "b()"), body(script.children().get(1)));
    assertEquals(List.of("return "), body(script.children().get(2)));
  }

  @Test
  void locationsAreMappedBackThroughTheSourceMap() throws Exception {
    Path out = write("out.js", "\"use strict\";\nfoo(1);\n");
    String map = "{\"version\":3,\"file\":\"out.js\",\"sources\":[\"in.js\"],\"names\":[],\"mappings\":\";AAAA,OAAM\"}";
    Vertex call = convert(out, new TranspileMapping(map), null).entry().next();
    assertEquals(1, call.location.line);
    assertEquals(2, convert(out, null, null).entry().next().location.line);
  }
}
