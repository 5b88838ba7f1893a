/*
 * Adapts any string predicate to CallFilter, so a class name is accepted exactly when the
 * predicate holds for it.
 */
package unnamed;

import java.util.function.Predicate;

import lombok.AllArgsConstructor;

@AllArgsConstructor
class PredicateCallFilter implements CallFilter {
    private final Predicate<String> predicate;

    @Override
    public boolean accept(String className) {
        return predicate.test(className);
    }
}
