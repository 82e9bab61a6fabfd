package com.ellelia.xtest.common.collections;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Class which decorates (wraps) given class object inside <code>KeyWrapper</code> and uses it in
 * container for storing elements.
 * This way elements are compared not with use of <code>equals</code> method, but by comparator implementation.
 */
@SuppressWarnings("unchecked")
public class SetWithComparator<E> implements Set<E>, Serializable {

  /**
   * Container holding the elements wrapped in <code>KeyWrapper</code>s.
   */
  private final Set<KeyWrapper<E>> _decoratedSet;

  /**
   * Comparator used to compare elements in set, replacing Object equals(Object) method.
   */
  private final IObjectComparator<E> _comparator;

  /**
   * Constructor.
   * @param set used container of given element type instance
   * @param comparator comparator implementation to use
   */
  public SetWithComparator(Set<?> set, IObjectComparator<E> comparator) {
    // The set is used directly and must hold only KeyWrapper elements, or later casts fail.
    _decoratedSet = (Set<KeyWrapper<E>>)set;
    _comparator = comparator;
  }

  /**
   * Redirects to use container <code>add</code> method.
   */
  public boolean add(E o) {
    // Matching uses the comparator through the wrapper, not the element's equals.
    return _decoratedSet.add(createWrapperForKey(o));
  }

  /**
   * Adds each element of the collection with <code>add</code>.
   */
  public boolean addAll(Collection<? extends E> c) {
    boolean result = false;
    for (E name : c) {
      if (add(name)) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Redirects to use container <code>clear</code> method.
   */
  public void clear() {
    _decoratedSet.clear();
  }

  /**
   * Redirects to use container <code>contains</code> method.
   */
  public boolean contains(Object o) {
    // A new wrapper is built per lookup; wrapper hashing depends on the comparator.
    return _decoratedSet.contains(createWrapperForKey((E)o));
  }

  /**
   * Checks each element of the collection with <code>contains</code>.
   */
  public boolean containsAll(Collection<?> c) {
    for (Object name : c) {
      if (!contains(name)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Redirects to use container <code>isEmpty</code> method.
   */
  public boolean isEmpty() {
    return _decoratedSet.isEmpty();
  }

  /**
   * Redirects to use container <code>iterator</code> method.
   */
  public Iterator<E> iterator() {
    final Iterator<KeyWrapper<E>> decoratedIterator = _decoratedSet.iterator();
    return new Iterator<E>() {

      public boolean hasNext() {
        return decoratedIterator.hasNext();
      }

      public E next() {
        // Returns the unwrapped element; removal goes through to the decorated set.
        return decoratedIterator.next().getWrappedObject();
      }

      public void remove() {
        decoratedIterator.remove();
      }

    };
  }

  /**
   * Redirects to use container <code>remove</code> method.
   */
  public boolean remove(Object o) {
    return _decoratedSet.remove(createWrapperForKey((E)o));
  }

  /**
   * Removes each element of the collection with <code>remove</code>.
   */
  public boolean removeAll(Collection<?> c) {
    boolean result = false;
    for (Object name : c) {
      if (remove(name)) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Unsupported.
   */
  public boolean retainAll(Collection c) {
    // Not offered; using removeAll keeps comparator matching.
    throw new UnsupportedOperationException();
  }

  /**
   * Redirects to use container <code>size</code> method.
   */
  public int size() {
    return _decoratedSet.size();
  }

  /**
   * Redirects to use container <code>toArray</code> method and then extracts decorated objects
   * from <code>KeyWrapper</code> wrappers.
   */
  public Object[] toArray() {
    Object[] result = _decoratedSet.toArray();
    for (int i = 0; i < result.length; i++) {
      // Elements are unwrapped in place, so callers never see KeyWrapper.
      result[i] = ((KeyWrapper<E>)result[i]).getWrappedObject();
    }
    return result;
  }

  /**
   * Copies the unwrapped elements into the given array, or into a new one of its type when it is too small.
   */
  public <T extends Object> T[] toArray(T[] a) {
    Object[] result = toArray();
    // As in Set.toArray, a smaller array is replaced and a bigger one gets a null after the elements.
    if (result.length > a.length) {
      return (T[])Arrays.copyOf(result, result.length, a.getClass());
    }
    System.arraycopy(result, 0, a, 0, result.length);
    if (a.length > result.length) {
      a[result.length] = null;
    }
    return a;
  }

  /** Method decorating object into KeyWrapper so it can be used for container implementation. */
  private KeyWrapper<E> createWrapperForKey(E object) {
    return new KeyWrapper<E>(object, _comparator);
  }
}
