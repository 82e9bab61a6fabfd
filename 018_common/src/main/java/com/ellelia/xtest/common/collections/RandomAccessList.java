package com.ellelia.xtest.common.collections;

import java.util.AbstractList;

/**
 * A list supporting random access. It is implemented in such a way that only indexing is permitted, i.e.
 * the <code>set(int, Object)</code> and <code>get(int)</code> methods.
 * <p>
 * If appending is required then use an ArrayList.
 */
public class RandomAccessList<E> extends AbstractList<E> {

  // number of elements
  private int _size = 0;

  private Object[] _aElements;

  private static final int _DEFAULT_CAPACITY = 10;
  private static final float _INCREASE_FACTOR = 1.5f;

  /**
   * Constructor.
   */
  public RandomAccessList() {
    _aElements = new Object[_DEFAULT_CAPACITY];
  }

  @Override
  @SuppressWarnings("unchecked")
  public E get( int index ) {
    // Reading past capacity gives null instead of an exception; negative indexes still throw.
    if (index >= _aElements.length) {
      return null;
    }
    return (E)_aElements[index];
  }

  @Override
  @SuppressWarnings("unchecked")
  public E set( int index, E element ) {
    ensureCapacity(index);

    E previous = (E)_aElements[index];
    _aElements[index] = element;

    // Size is the highest index set plus one; gaps below it read as null.
    _size = Math.max( _size, index+1 );

    return previous;
  }

  private void ensureCapacity(int index) {
    if (index >= _aElements.length) {
      // The new length is 1.5 times index+1, so setting index 20 gives length 31. Only the first
      // _size slots are copied, which holds every set element.
      Object[] aNewElements = new Object[(int)((index+1)*_INCREASE_FACTOR)];
      System.arraycopy(_aElements, 0, aNewElements, 0, _size);
      _aElements = aNewElements;
    }
  }

  /**
   * Returns the index of the largest element stored plus 1.
   */
  @Override
  public int size() {
    return _size;
  }
}
