package com.ellelia.xtest.common.collections;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Map which on a lookup of a missing key puts and returns a default value (e.g. an empty list),
 * so that values can be grouped without presence checks.
 */
public class DefaultMap<K, V> extends LinkedHashMap<K, V> {

  private static final long serialVersionUID = 1L;

  /**
   * Gives the value of a key that is not in the map yet.
   */
  public interface IDefaultValue<V> {
    V getDefault();
  }

  private final IDefaultValue<V> _defaultValue;

  public DefaultMap(IDefaultValue<V> defaultValue) {
    _defaultValue = defaultValue;
  }

  /**
   * @return a map whose missing keys get a new empty list
   */
  public static <K, E> DefaultMap<K, List<E>> defaultListMap() {
    // Each missing key gets its own new list, so keys never share a value.
    return new DefaultMap<K, List<E>>(new IDefaultValue<List<E>>() {
      public List<E> getDefault() {
        return new ArrayList<E>();
      }
    });
  }

  /**
   * @return a map whose missing keys get a new empty set
   */
  public static <K, E> DefaultMap<K, Set<E>> defaultSetMap() {
    return new DefaultMap<K, Set<E>>(new IDefaultValue<Set<E>>() {
      public Set<E> getDefault() {
        return new HashSet<E>();
      }
    });
  }

  /**
   * Gives the value of the key; a missing key is first put with the default value.
   */
  @Override
  @SuppressWarnings("unchecked")
  public V get(Object key) {
    // The check is containsKey and not a null value, so a key mapped to null returns null and
    // keeps that mapping.
    if (!containsKey(key)) {
      V value = _defaultValue.getDefault();
      // Even a read changes the map: the key is added with a fresh default and takes its place in
      // insertion order.
      put((K)key, value);
      return value;
    }
    return super.get(key);
  }
}
