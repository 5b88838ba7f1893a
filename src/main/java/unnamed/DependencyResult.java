/*
 * Holds a map from entry keys to class-name sets; getEntries returns the map's live key view, and
 * getTraceClassNames merges every value set into one deduplicated set.
 */
package unnamed;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class DependencyResult {
    protected Map<EntryKey, Set<String>> traceMap;

    public DependencyResult(Map<EntryKey, Set<String>> traceMap) {
        this.traceMap = traceMap;
    }

    public final Set<EntryKey> getEntries() {
        return traceMap.keySet();
    }

    public Set<String> getTraceClassNames() {
        return traceMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
    }
}
