package unnamed;

class AnalysisContext {
    String workDir;
}
