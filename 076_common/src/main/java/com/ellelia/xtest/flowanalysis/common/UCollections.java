package com.ellelia.xtest.flowanalysis.common;

import java.util.Collection;
import java.util.Map;

/**
 * Null-safe helpers for collections and maps.
 */
public final class UCollections {

  private UCollections() {
    // nothing to do
  }

  /**
   * @return true for null or empty collection
   */
  public static boolean isEmpty(Collection<?> collection) {
    return (collection == null) || collection.isEmpty();
  }

  /**
   * @return true for null or empty map
   */
  public static boolean isEmptyMap(Map<?, ?> map) {
    return (map == null) || map.isEmpty();
  }

  /**
   * Two-way containment test: every element of each collection is contained in the other one.
   * Order and the number of repetitions are not compared; two null collections are equal.
   */
  public static boolean containsTheSameElements(Collection<?> first, Collection<?> second) {
    // Comparing references first also makes two nulls equal.
    if (first == second) {
      return true;
    }
    if ((first == null) || (second == null)) {
      return false;
    }
    // Duplicates are ignored, so [a, a, b] and [a, b] are equal. Each side uses its own contains,
    // so equality follows each collection's own lookup rules.
    return first.containsAll(second) && second.containsAll(first);
  }
}
