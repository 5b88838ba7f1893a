/*
 * Unchecked, so it can be thrown without being declared, and it keeps the cause.
 */
package unnamed;

/** An imported file could not be converted. */
public class ImportParseException extends RuntimeException {
  public ImportParseException(String message, Throwable cause) {
    super(message, cause);
  }
}
