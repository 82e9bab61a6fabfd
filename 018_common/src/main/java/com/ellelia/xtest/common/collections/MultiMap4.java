package com.ellelia.xtest.common.collections;

import java.util.HashSet;
import java.util.Set;

/**
 * Identical to {@link MultiMap} except the sets for values
 * start with a small initial capacity, to make the class lighter on memory.
 */
public final class MultiMap4<K, V extends Object> extends MultiMap<K, V> {
  /** related to Serializable interface */
  private static final long serialVersionUID = 5792781491391419147L;

  @Override
  public Set<V> createSet() {
    // Small starting sets save memory when keys hold few values.
    return new HashSet<V>(4);
  }
}
