/*
 * Writes messages to stdout and errors to stderr.
 */
package unnamed;

import whitesource.analysis.utils.MessageCode;

/** Messages to stdout, errors to stderr. */
class AnalysisLogger {
    void log(String message) {
        System.out.println(message);
    }

    void log(MessageCode code, String message, String details) {
        // The message and the details are joined without a separator.
        log(code + " " + message + details);
    }

    void error(String message) {
        System.err.println(message);
    }

    void error(String message, Throwable t) {
        error(message + t);
    }

    void error(MessageCode code, String message, String details) {
        error(code + " " + message + details);
    }
}
