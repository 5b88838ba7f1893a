// Stands in for the maker's analysis library.
package org.whitesource.analysis.types.analysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.whitesource.analysis.AnalysisState;
import org.whitesource.analysis.ar.nodes.ARType;
import unnamed.MappingEntry;

/** The types each name may hold, per scope type. Holds no empty set, so equal maps are equal. */
public class TypeAnalysisState implements AnalysisState {
  private final Map<ARType, Map<String, Set<ARType>>> mappings = new HashMap<>();

  public Set<ARType> resolveMapping(ARType scope, String name) {
    return new HashSet<>(mappings.getOrDefault(scope, Map.of()).getOrDefault(name, Set.of()));
  }

  public void addMapping(ARType scope, String name, Set<ARType> values) {
    if (!values.isEmpty()) {
      mappings.computeIfAbsent(scope, k -> new HashMap<>()).computeIfAbsent(name, k -> new HashSet<>()).addAll(values);
    }
  }

  public void removeMappings(ARType scope, String name, Set<ARType> values) {
    Map<String, Set<ARType>> names = mappings.get(scope);
    Set<ARType> set = names == null ? null : names.get(name);
    if (set != null) {
      set.removeAll(values);
      if (set.isEmpty()) {
        names.remove(name);
      }
      if (names.isEmpty()) {
        mappings.remove(scope);
      }
    }
  }

  public List<MappingEntry> getMappings(ARType scope) {
    List<MappingEntry> result = new ArrayList<>();
    mappings.getOrDefault(scope, Map.of()).forEach((name, values) -> result.add(new MappingEntry(scope, name, new HashSet<>(values))));
    return result;
  }

  @Override
  public TypeAnalysisState clone() {
    TypeAnalysisState copy = new TypeAnalysisState();
    copy.join(this);
    return copy;
  }

  @Override
  public void join(AnalysisState other) {
    ((TypeAnalysisState) other).mappings.forEach((scope, names) -> names.forEach((name, values) -> addMapping(scope, name, values)));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TypeAnalysisState && mappings.equals(((TypeAnalysisState) o).mappings);
  }

  @Override
  public int hashCode() {
    return mappings.hashCode();
  }

  @Override
  public String toString() {
    return mappings.toString();
  }
}
