/*
 * Holds the work dir AppExtraction resolves reflective class paths against.
 */
package unnamed;

public class AnalysisContext {
    String workDir;
}
