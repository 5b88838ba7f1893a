package unnamed;

/** The configuration type the Java analyzer expects in AnalyzerConfig.dependencyConfig. */
public class DependencyConfig {
}
