/*
 * Resolves JavaScript import strings to file paths through the Closure Compiler module loader,
 * built once at construction by parsing every regular file under the root.
 */
package unnamed;

import com.google.javascript.jscomp.deps.ModuleLoader;
import lombok.SneakyThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ModuleLoaderResolver extends ModuleResolver {
  private final ModuleLoader loader;

  @SneakyThrows
  public ModuleLoaderResolver(Path rootPath) {
    super(rootPath);
    CfgProvider cfgProvider = new CfgProvider();
    // try-with-resources closes the stream Files.walk keeps open, and @SneakyThrows lets its
    // IOException escape unchecked.
    try (Stream<Path> walk = Files.walk(rootPath)) {
      List<Path> result = walk.filter(Files::isRegularFile).collect(Collectors.toList());
      cfgProvider.parseFiles(result, rootPath);
      loader = cfgProvider.compiler.getModuleLoader();
    }
  }

  @Override
  public final Path resolveModule(String path, Path importPath) {
    ModuleLoader.ModulePath result =
        loader.resolve(importPath.toString()).resolveJsModule(path, path, -1, -1);
    // When the loader finds no module, the caller gets null.
    if (result == null) {
      return null;
    }
    return Paths.get(result.toString());
  }
}
