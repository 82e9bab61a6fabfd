package com.ellelia.xtest.flowanalysis.common;

import java.util.Iterator;
import java.util.List;

/**
 * Helpers for lists.
 */
public final class UList {

  private UList() {
    // nothing to do
  }

  /**
   * Compares two lists element by element (lexicographically); when one list is a prefix of the
   * other one, the shorter list is the smaller. A null list is smaller than any list.
   */
  public static <T extends Comparable<? super T>> int compare(List<T> first, List<T> second) {
    // The same reference, including two nulls, compares as equal.
    if (first == second) {
      return 0;
    }
    if (first == null) {
      return -1;
    }
    if (second == null) {
      return 1;
    }
    Iterator<T> it1 = first.iterator();
    Iterator<T> it2 = second.iterator();
    while (it1.hasNext() && it2.hasNext()) {
      T e1 = it1.next();
      T e2 = it2.next();
      int result;
      // Null elements sort before any non-null element, and two nulls are equal.
      if (e1 == null) {
        result = (e2 == null) ? 0 : -1;
      } else {
        result = (e2 == null) ? 1 : e1.compareTo(e2);
      }
      if (result != 0) {
        return result;
      }
    }
    // All shared positions are equal, so length decides: [1, 2] is less than [1, 2, 3].
    return Integer.compare(first.size(), second.size());
  }
}
