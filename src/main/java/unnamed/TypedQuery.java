/*
 * Declares an empty interface, generic in the value type V.
 */
package unnamed;

public interface TypedQuery<V> {
}
