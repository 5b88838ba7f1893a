/*
 * Bundles the test that pairs a target method with a direct call site and a supplier yielding the
 * current reflection filter.
 */
package unnamed;

import java.util.function.BiPredicate;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;

/** The filter is supplied, since the analyzer replaces it once the reflection pass starts. */
@AllArgsConstructor
class ReflectionSettings {
    final BiPredicate<MethodRef, CallSite> matcher;
    final Supplier<ReflectionFilter> filter;
}
