/*
 * Kinds of entry classes, each with a name suffix that is always empty.
 */
package unnamed;

/** The kinds of entry classes. */
public enum EntryKey {
    MAIN, SERVICE, REFLECTION;

    /** The ending a class name needs to count; empty for any. */
    final String suffix = "";
}
