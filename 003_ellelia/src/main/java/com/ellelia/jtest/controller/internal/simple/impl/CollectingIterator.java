/*
 * Wraps an input iterator and reads nothing from it until the first hasNext, next or remove call.
 * At that point it drains the input into a list, hands a read-only view of the whole list to each
 * registered updator, and then iterates over that list. An updator added after the first call is
 * never run.
 */
package com.ellelia.jtest.controller.internal.simple.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Iterator which on first access collects all elements of the input iterator,
 * passes them to registered updators and then iterates over the collected elements.
 *
 * @param <T>
 *            type of iterated elements
 */
public class CollectingIterator<T> implements Iterator<T> {

  private final Iterator<T> _input;
  private final Collection<T> _collection;
  /**
   * Stays null until init has collected the input, so it also marks whether collection has
   * happened.
   */
  private Iterator<T> _iterator = null;

  public CollectingIterator(Iterator<T> input) {
    _input = input;
    _collection = new ArrayList<T>();
    _updators = new ArrayList<ICollectionUpdator<T>>();
  }

  @Override
  public boolean hasNext() {
    init();
    return _iterator.hasNext();
  }

  @Override
  public T next() {
    init();
    T item = _iterator.next();
    return item;
  }

  @Override
  public void remove() {
    init();
    // Removes from the collected list, not from the input iterator.
    _iterator.remove();
  }

  /**
   * Null and already registered (equal) updators are ignored.
   */
  public void addUpdator(ICollectionUpdator<T> updator) {
    if (updator == null) {
      return;
    }
    if (_updators.contains(updator)) {
      return;
    }
    _updators.add(updator);
  }

  private void init() {
    if (_iterator != null) {
      return;
    }

    synchronized (this) {
      // Checked again under the lock so two threads cannot both drain the input.
      if (_iterator != null) {
        return;
      }
      while (_input.hasNext()) {
        _collection.add(_input.next());
      }
      Collection<T> items = Collections.unmodifiableCollection(_collection);
      for (CollectingIterator.ICollectionUpdator<T> updator : _updators) {
        updator.processItems(items);
      }
      // Set last, so the unlocked early return only fires after all updators have run.
      _iterator = _collection.iterator();
    }
  }

  public static interface ICollectionUpdator<T> {

    /**
     * Receives an unmodifiable view backed by the list, so later remove calls show through it.
     */
    void processItems(Collection<T> all);

  }

  private final List<ICollectionUpdator<T>> _updators;

}
