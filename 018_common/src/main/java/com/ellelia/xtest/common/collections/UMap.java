package com.ellelia.xtest.common.collections;

import java.util.HashMap;
import java.util.Map;

/**
 * Map helpers.
 */
public final class UMap {

  private UMap() {
    // static helpers only
  }

  /** @return whether the map is not <code>null</code> and holds an entry */
  public static boolean isNonEmpty(Map<?, ?> map) {
    return (map != null) && !map.isEmpty();
  }

  /** @return a new map from the values to the keys of the given map */
  public static <K, V> Map<V, K> reverse(Map<K, V> map) {
    // Equal values collapse, so the entry iterated last keeps its key. Twice the size as capacity
    // avoids rehashing at load factor 0.75.
    Map<V, K> result = new HashMap<V, K>(map.size() * 2);
    for (Map.Entry<K, V> entry : map.entrySet()) {
      result.put(entry.getValue(), entry.getKey());
    }
    return result;
  }
}
