/*
 * Thrown when the application archive can't be analyzed.
 */
package unnamed;

/** The application archive can't be analyzed. */
class AppPathException extends AnalysisException {
    AppPathException(String message) {
        super(message);
    }
}
