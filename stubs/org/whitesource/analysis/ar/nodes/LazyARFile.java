// Stands in for the maker's analysis library.
package org.whitesource.analysis.ar.nodes;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import org.whitesource.analysis.AnalysisNode;
import unnamed.TransformerFactory;

/**
 * An imported file that is converted on first use; it is then linked and resolved through the
 * given consumers.
 */
public class LazyARFile extends ARFile implements LazyType {
  static final Map<Path, ARType> MAPPING = new HashMap<>();
  private final Path path;
  private final TransformerFactory factory;
  private final Consumer<ARType> onResolve;
  private final Consumer<ARType> onLink;

  public LazyARFile(Path path, TransformerFactory factory, Consumer<ARType> onResolve, Consumer<ARType> onLink, Import imp) {
    super(path.toString());
    this.path = path;
    this.factory = factory;
    this.onResolve = onResolve;
    this.onLink = onLink;
  }

  public static void cleanLazyARFileMapping() {
    MAPPING.clear();
  }

  @Override
  public boolean isReady() {
    return MAPPING.containsKey(path);
  }

  private ARType load() {
    if (!MAPPING.containsKey(path)) {
      ARType file = factory.typeFor(path.toString());
      MAPPING.put(path, file);
      onLink.accept(file);
      onResolve.accept(file);
    }
    return MAPPING.get(path);
  }

  @Override
  public AnalysisNode getAnalysisRoot() {
    return load().getAnalysisRoot();
  }

  @Override
  public ARTypeEntry getEntry() {
    return load().getEntry();
  }

  @Override
  public ARTypeExit getExit() {
    return load().getExit();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof LazyARFile && path.equals(((LazyARFile) o).path);
  }

  @Override
  public int hashCode() {
    return path.hashCode();
  }
}
