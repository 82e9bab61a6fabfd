package com.ellelia.xtest.common.collections;

import java.util.ArrayList;
import java.util.EmptyStackException;

/**
 * Last-in-first-out stack without the synchronization of <code>java.util.Stack</code>.
 */
public class UnsynchronizedStack<T> {

  /**
   * The top is the end of the list, so push and pop shift no elements. There is no locking.
   */
  private final ArrayList<T> _elements = new ArrayList<T>();

  public void push(T element) {
    _elements.add(element);
  }

  /** @return the top element, which is removed */
  public T pop() {
    // peek throws EmptyStackException on an empty stack before anything is removed.
    T element = peek();
    _elements.remove(_elements.size() - 1);
    return element;
  }

  /** @return the top element */
  public T peek() {
    if (_elements.isEmpty()) {
      throw new EmptyStackException();
    }
    return _elements.get(_elements.size() - 1);
  }

  public boolean isEmpty() {
    return _elements.isEmpty();
  }

  public int size() {
    return _elements.size();
  }

  public void clear() {
    _elements.clear();
  }
}
