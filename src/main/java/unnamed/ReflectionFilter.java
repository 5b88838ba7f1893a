/*
 * Lets the caller veto a reflective class use, one class file at a time.
 */
package unnamed;

interface ReflectionFilter {
    /** Whether the reflective use of targetClass by the class file javaPath is kept. */
    boolean accept(String javaPath, String classpath, String targetClass);
}
