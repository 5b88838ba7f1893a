/*
 * Base for resolvers that map an import string and current file to a module path.
 */
package unnamed;

import java.nio.file.Path;

public abstract class ModuleResolver {
  public Path basePath;

  public ModuleResolver(Path basePath) {
    this.basePath = basePath.toAbsolutePath();
  }

  public abstract Path resolveModule(String path, Path currentPath);
}
