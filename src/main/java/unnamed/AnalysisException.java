/*
 * An unchecked analysis failure, with or without an underlying cause.
 */
package unnamed;

class AnalysisException extends RuntimeException {
    AnalysisException(String message) {
        super(message);
    }

    AnalysisException(String message, Throwable cause) {
        super(message, cause);
    }
}
