package com.ellelia.xtest.common.collections;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This class implements a <code>MultiMap</code> that preserves order of values for given key,
 * which is an insertion order (similar to <code>LinkedHashMap</code>, <code>LinkedHashSet</code>).
 */
public class LinkedMultiMapWithComparator extends MultiMap {
  /** For Serializable interface. Keep same olds id to be compatible with old data.
   * If internal structure of object changes then change this identifier and keep older forever! */
  private static final long serialVersionUID = 6100419978747925226L;

  /** Comparator used.*/
  private final IObjectComparator _comparator;

  /** Initial default capacity of the map, for performance purpose. */
  private static final int _DEFAULT_INITIAL_CAPACITY = 16;

  /** Constructor.
   * @param cmp Comparator to set
   */
  public LinkedMultiMapWithComparator(IObjectComparator cmp) {
    this(cmp, _DEFAULT_INITIAL_CAPACITY);
  }

  /** Constructor.
   * @param cmp Comparator to set
   * @param initialCapacity initial capacity of map - for performance purposes
   */
  public LinkedMultiMapWithComparator(IObjectComparator cmp, int initialCapacity) {
    // The comparator goes to the key map and is also kept for the value sets, so keys and values
    // are matched by the same rule.
    super(new MapWithComparator(UCollection.createLinkedHashMap(initialCapacity), cmp));
    _comparator = cmp;
  }

  @Override
  public Set createSet() {
    // Values are wrapped too, so each key's set matches values with the comparator instead of
    // equals and keeps insertion order.
    return new SetWithComparator(new LinkedHashSet(), _comparator);
  }

  @Override
  public Set createSetForHostingNElements(int elementsCount) {
    return new SetWithComparator(UCollection.createLinkedHashSet(elementsCount), _comparator);
  }

}
