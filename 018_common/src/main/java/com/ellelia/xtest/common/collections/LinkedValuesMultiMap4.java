package com.ellelia.xtest.common.collections;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Identical to {@link LinkedValuesMultiMap} except the sets for values
 * start with a small initial capacity, to make the class lighter on memory.
 */
public final class LinkedValuesMultiMap4<K, V extends Object> extends LinkedValuesMultiMap<K, V> {
  /** For Serializable interface. Keep same olds id to be compatible with old data.
   * If internal structure of object changes then change this identifier and keep older forever! */
  private static final long serialVersionUID = 4679618588391929392L;

  @Override
  public Set<V> createSet() {
    // A start capacity of 4 keeps sets small when a key holds few values.
    return new LinkedHashSet<V>(4);
  }
}
