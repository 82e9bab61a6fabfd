package com.ellelia.xtest.common.collections;

import com.ellelia.xtest.common.filters.ITypedFilter;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collection helpers.
 */
public final class UCollection {

  private UCollection() {
    // static helpers only
  }

  /** @return whether the collection is <code>null</code> or empty */
  public static boolean isEmpty(Collection<?> collection) {
    return (collection == null) || collection.isEmpty();
  }

  /** @return whether the collection is not <code>null</code> and holds an element */
  public static boolean isNonEmpty(Collection<?> collection) {
    return !isEmpty(collection);
  }

  /** @return the first element the collection iterates, <code>null</code> if there is none */
  public static <T> T getFirstElement(Collection<T> collection) {
    if (isEmpty(collection)) {
      return null;
    }
    Iterator<T> it = collection.iterator();
    return it.hasNext() ? it.next() : null;
  }

  /**
   * @return the initial capacity of a hash map or set that holds the given number of elements
   * without being rehashed
   */
  public static int getInitialMapCapacityForHoldingNElements(int elements) {
    // The result stays above elements / 0.75, the default load factor, so 100 elements give 134.
    // It is never below 16, the default capacity, and negative input also gives 16.
    return Math.max((int)(elements / 0.75f) + 1, 16);
  }

  /** @return a hash map for holding the given number of elements */
  public static <K, V> HashMap<K, V> createHashMap(int elements) {
    return new HashMap<K, V>(getInitialMapCapacityForHoldingNElements(elements));
  }

  /** @return a linked hash map for holding the given number of elements */
  public static <K, V> LinkedHashMap<K, V> createLinkedHashMap(int elements) {
    return new LinkedHashMap<K, V>(getInitialMapCapacityForHoldingNElements(elements));
  }

  /** @return a hash set for holding the given number of elements */
  public static <T> HashSet<T> createHashSet(int elements) {
    return new HashSet<T>(getInitialMapCapacityForHoldingNElements(elements));
  }

  /** @return a linked hash set for holding the given number of elements */
  public static <T> LinkedHashSet<T> createLinkedHashSet(int elements) {
    return new LinkedHashSet<T>(getInitialMapCapacityForHoldingNElements(elements));
  }

  /**
   * Creates an empty collection or map of the same class as the given one.
   */
  @SuppressWarnings("unchecked")
  public static <T> T createSimilar(T collectionOrMap) {
    try {
      // Any reflection failure, such as no accessible no-argument constructor, leads to the
      // fallback below. A null argument throws.
      return (T)collectionOrMap.getClass().getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      // The fallback keeps only the kind (map, set or other) and the insertion order; anything
      // that is neither a map nor a set becomes an ArrayList.
      if (collectionOrMap instanceof Map) {
        return (T)((collectionOrMap instanceof LinkedHashMap) ? new LinkedHashMap<Object, Object>()
          : new HashMap<Object, Object>());
      }
      if (collectionOrMap instanceof Set) {
        return (T)((collectionOrMap instanceof LinkedHashSet) ? new LinkedHashSet<Object>() : new HashSet<Object>());
      }
      return (T)new ArrayList<Object>();
    }
  }

  /** @return whether the two collections have no element in common */
  public static boolean disjoint(Collection<?> collection1, Collection<?> collection2) {
    // A null or empty collection shares nothing, and this check also keeps null away from
    // Collections.disjoint.
    if (isEmpty(collection1) || isEmpty(collection2)) {
      return true;
    }
    return java.util.Collections.disjoint(collection1, collection2);
  }

  /** @return the elements of the first collection that the second one holds, in their order */
  public static <T> Collection<T> intersection(Collection<T> collection1, Collection<?> collection2) {
    // The result is a new list even for empty input, and duplicates in the first collection are
    // kept.
    List<T> result = new ArrayList<T>();
    if (isEmpty(collection1) || isEmpty(collection2)) {
      return result;
    }
    for (T element : collection1) {
      // The cost depends on collection2's contains; for a list this is quadratic.
      if (collection2.contains(element)) {
        result.add(element);
      }
    }
    return result;
  }

  /** Adds the elements of the source that the target does not hold yet. */
  public static <T> void addAllNew(Collection<T> target, Collection<? extends T> source) {
    // Each element is checked against the target as it grows, so a duplicate within the source is
    // added once. The source must not be null.
    for (T element : source) {
      if (!target.contains(element)) {
        target.add(element);
      }
    }
  }

  /** Adds to the target the elements of the source that the filter accepts. */
  public static <T> void addAllMatched(Collection<? extends T> source, Collection<T> target,
      ITypedFilter<? super T> filter) {
    // A null source adds nothing; a null target or filter would throw only when there is an
    // element.
    if (source == null) {
      return;
    }
    for (T element : source) {
      if (filter.accepts(element)) {
        target.add(element);
      }
    }
  }

  /**
   * Moves the sets of values of a multi map into arrays of the given element type: each key of the
   * source is put into the target with its values as an array, and the source is cleared.
   */
  @SuppressWarnings("unchecked")
  public static <K, V> void moveSetsToArrays(Map<K, ? extends Collection<? extends V>> source,
      Map<K, V[]> target, Class<?> elementType) {
    for (Map.Entry<K, ? extends Collection<? extends V>> entry : source.entrySet()) {
      Collection<? extends V> values = entry.getValue();
      // Elements that do not fit elementType make toArray throw ArrayStoreException.
      V[] array = (V[])Array.newInstance(elementType, values.size());
      target.put(entry.getKey(), values.toArray(array));
    }
    // The source is cleared only after every key is copied; an exception midway leaves the source
    // whole and the target partly filled.
    source.clear();
  }

  /** @return the elements separated by ", ", or "" for an empty collection */
  public static String dumpCollection(Collection<?> collection) {
    if (isEmpty(collection)) {
      return "";
    }
    return dumpNotEmptyCollection(collection);
  }

  /**
   * @return the only element, or the elements separated by ", " and enclosed in braces
   */
  public static String dumpNotEmptyCollection(Collection<?> collection) {
    // A single element is printed without braces, and an empty collection gives {} here.
    if (collection.size() == 1) {
      return String.valueOf(getFirstElement(collection));
    }
    StringBuilder sb = new StringBuilder("{");
    boolean bFirst = true;
    for (Object element : collection) {
      if (!bFirst) {
        sb.append(", ");
      }
      sb.append(element);
      bFirst = false;
    }
    return sb.append('}').toString();
  }
}
