/*
 * A generic marker interface with no methods, parameterised by T.
 */
package unnamed;

public interface SymbolIndex<T> {
}
