package unnamed;

/** Hears nothing. */
final class QuietListener implements SolverListener {
}
