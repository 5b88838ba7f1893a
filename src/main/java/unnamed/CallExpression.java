/*
 * A marker interface for call expressions, with no methods.
 */
package unnamed;

public interface CallExpression {
}
