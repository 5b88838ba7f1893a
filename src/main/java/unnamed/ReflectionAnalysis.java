/*
 * Keeps the call filter and mode shared by all trace searches and hands them, with the caller's
 * counter map and class names, to a new ReflectionTraces.
 */
package unnamed;

import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;

@AllArgsConstructor
class ReflectionAnalysis {
    private final CallFilter callFilter;
    private final EuaMode euaMode;

    ReflectionTraces createTraces(Map<String, Integer> traceCnt, Set<String> classNames) {
        return new ReflectionTraces(callFilter, euaMode, traceCnt, classNames);
    }
}
