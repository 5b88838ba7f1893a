// Stands in for the maker's analysis library.
package org.whitesource.analysis.ar.nodes;

import java.util.HashMap;
import java.util.Map;

/** Stands for a type until calls to it are allowed. */
public class LazyTypeWrapper extends ARType implements LazyType {
  private boolean ready;

  public LazyTypeWrapper(ARType base) {
    super(base.getName(), base.getParent());
  }

  @Override
  public boolean isReady() {
    return ready;
  }

  public void setReady() {
    ready = true;
  }

  /** One wrapper per type. */
  public static class LazyTypeWrapperCache {
    private final Map<ARType, LazyTypeWrapper> wrappers = new HashMap<>();

    public LazyTypeWrapper getOrCreate(ARType base, ARInvocation site) {
      return wrappers.computeIfAbsent(base, LazyTypeWrapper::new);
    }
  }
}
