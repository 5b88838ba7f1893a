/*
 * Parses a set of JavaScript files into one Closure compiler and builds control flow graphs from
 * its trees. parseFiles must run first: the compiler field holds the parsed inputs, and buildCfg
 * works only on nodes from that parse. childVertices picks the declarations in a body whose graphs
 * must be built on their own.
 */
package unnamed;

import com.google.javascript.jscomp.CheckLevel;
import com.google.javascript.jscomp.Compiler;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.ControlFlowAnalysis;
import com.google.javascript.jscomp.ControlFlowGraph;
import com.google.javascript.jscomp.DiagnosticGroups;
import com.google.javascript.jscomp.NodeUtil;
import com.google.javascript.jscomp.SourceFile;
import com.google.javascript.jscomp.deps.ModuleLoader;
import com.google.javascript.rhino.Node;
import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Parses JavaScript files with Closure and builds the control flow graph of a body.
 */
public class CfgProvider {
  public Compiler compiler = new Compiler(new SilentPrintStream());

  /**
   * Parses the files as inputs named relative to root, with Node-style module resolution.
   */
  @SneakyThrows
  public void parseFiles(List<Path> files, Path root) {
    CompilerOptions options = new CompilerOptions();
    options.setLanguageIn(CompilerOptions.LanguageMode.UNSTABLE);
    options.setModuleResolutionMode(ModuleLoader.ResolutionMode.NODE);
    options.setPathEscaper(ModuleLoader.PathEscaper.CANONICALIZE_ONLY);
    // Imports resolve against the absolute root, the same base that name() uses for input names.
    options.setModuleRoots(List.of(root.toAbsolutePath().toString()));
    // An import that can't be resolved must not stop the parse.
    options.setWarningLevel(DiagnosticGroups.MODULE_LOAD, CheckLevel.OFF);
    List<SourceFile> inputs = new ArrayList<>();
    for (Path p : files) {
      inputs.add(SourceFile.fromCode(name(root, p),
          FileUtils.readFileToString(p.toFile(), StandardCharsets.UTF_8)));
    }
    // No externs are given, so the only inputs are the files themselves.
    compiler.init(List.of(), inputs, options);
    compiler.parse();
  }

  /**
   * The input name of a file: its path relative to the root.
   */
  static String name(Path root, Path p) {
    // Example: root /p and file /p/lib/a.js give lib/a.js; both sides are made absolute, so a
    // relative file still relativizes.
    return root.toAbsolutePath().relativize(p.toAbsolutePath()).toString();
  }

  public ControlFlowGraph<Node> buildCfg(Node root) {
    // Bodies of nested functions are not traversed, so each function needs a graph of its own.
    return ControlFlowAnalysis.builder().setCompiler(compiler).setCfgRoot(root)
        .setTraverseFunctions(false).computeCfg();
  }

  /**
   * The function and class declarations of this body, in source order, not those of nested
   * functions or classes, nor exported ones.
   */
  public static Collection<Node> childVertices(Node root) {
    List<Node> result = new ArrayList<>();
    for (Node c = root.getFirstChild(); c != null; c = c.getNext()) {
      // Example: in 'if (x) { function f() {} }' the if and the block are descended and f is kept;
      // in 'var g = function() {}' the function is an expression, so it is neither kept nor
      // descended; 'export function h() {}' is skipped whole.
      if ((c.isFunction() || c.isClass()) && NodeUtil.isStatement(c)) {
        result.add(c);
      } else if (!c.isFunction() && !c.isClass() && !c.isExport()) {
        result.addAll(childVertices(c));
      }
    }
    return result;
  }
}
