/*
 * A predicate on class names used to filter call traces.
 */
package unnamed;

/** Whether a class counts as the application's own code. */
interface CallFilter {
    boolean accept(String className);
}
