package com.ellelia.xtest.common.collections;

import java.util.Arrays;

/**
 * Map from int keys to values kept in two sorted arrays; compact for few entries.
 */
public class SparseArray<T> {

  private int[] _keys;
  private Object[] _values;
  private int _size = 0;

  public SparseArray(int initialCapacity) {
    // At least 1, so that doubling in put never grows a zero-length array to zero.
    _keys = new int[Math.max(initialCapacity, 1)];
    _values = new Object[_keys.length];
  }

  /** Puts the value of the key, replacing the former one. */
  public void put(int key, T value) {
    // Only the first _size slots are sorted and searched; the slots after them are unused.
    int index = Arrays.binarySearch(_keys, 0, _size, key);
    if (index >= 0) {
      _values[index] = value;
      return;
    }
    // A missing key gives -(insertion point) - 1, so -3 gives index 2.
    index = -index - 1;
    if (_size == _keys.length) {
      _keys = Arrays.copyOf(_keys, _size * 2);
      _values = Arrays.copyOf(_values, _size * 2);
    }
    // The tail shifts one slot right to keep the keys sorted.
    System.arraycopy(_keys, index, _keys, index + 1, _size - index);
    System.arraycopy(_values, index, _values, index + 1, _size - index);
    _keys[index] = key;
    _values[index] = value;
    _size++;
  }

  /** @return the value of the key, <code>null</code> if there is none */
  @SuppressWarnings("unchecked")
  public T get(int key) {
    int index = Arrays.binarySearch(_keys, 0, _size, key);
    return (index >= 0) ? (T)_values[index] : null;
  }

  public int size() {
    return _size;
  }
}
