/*
 * A single-instance enum that copies the bundled collection model into a new temporary folder on
 * the first call and returns that same file list afterwards.
 */
package unnamed;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * The bundled JavaScript models, copied once from the jar to a temporary folder so that they
 * can be parsed as real files.
 */
public enum FileIndex {
  DEFAULT;

  /** The model of arrays and other indexed collections. */
  public static final String COLLECTION_FILE = "WSCollection.js";

  private List<File> files;

  @SneakyThrows
  public synchronized List<File> files() {
    // synchronized makes concurrent first calls copy the model only once.
    if (files == null) {
      Path dir = Files.createTempDirectory("models");
      File file = dir.resolve(COLLECTION_FILE).toFile();
      // The resource name is relative, so it is looked up beside FileIndex in its package.
      FileUtils.copyInputStreamToFile(FileIndex.class.getResourceAsStream(COLLECTION_FILE), file);
      files = List.of(file);
    }
    return files;
  }
}
