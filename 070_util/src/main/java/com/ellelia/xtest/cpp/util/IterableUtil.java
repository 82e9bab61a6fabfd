package com.ellelia.xtest.cpp.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Helpers for iterables and iterators.
 */
public final class IterableUtil {

  private IterableUtil() {
    // do nothing
  }

  /**
   * Joins several iterables into one; its iterator goes through the added iterables in the order
   * they were added. <code>null</code> iterables are skipped.
   */
  public static class IterableAggregator<T> implements Iterable<T> {

    /**
     * Never holds null; addIterable drops it.
     */
    private final List<Iterable<? extends T>> _iterables = new ArrayList<Iterable<? extends T>>();

    /**
     * Adds an iterable.
     * @param iterable iterable to add, ignored if <code>null</code>
     * @return this aggregator
     */
    public IterableAggregator<T> addIterable( Iterable<? extends T> iterable ) {
      if( iterable != null ) {
        _iterables.add( iterable );
      }
      return this;
    }

    @Override
    public Iterator<T> iterator() {
      // The list is copied when the iterator is created, so iterables added later are not seen by
      // it. The iterables themselves are not copied.
      final Iterator<Iterable<? extends T>> iterables = new ArrayList<Iterable<? extends T>>( _iterables ).iterator();
      return new Iterator<T>() {

        // Starts empty, so the first hasNext pulls in the first iterable.
        private Iterator<? extends T> _current = Collections.<T>emptyList().iterator();

        @Override
        public boolean hasNext() {
          // Skips empty iterables until one has an element or all are used up.
          while( !_current.hasNext() && iterables.hasNext() ) {
            _current = iterables.next().iterator();
          }
          return _current.hasNext();
        }

        @Override
        public T next() {
          if( !hasNext() ) {
            throw new NoSuchElementException();
          }
          return _current.next();
        }

        @Override
        public void remove() {
          _current.remove();
        }
      };
    }
  }

  /**
   * Presents an iterator of any element type as an iterator of objects.
   */
  public static class IteratorAdapter<T> implements Iterator<Object> {

    private final Iterator<T> _iterator;

    public IteratorAdapter( Iterator<T> iterator ) {
      _iterator = iterator;
    }

    @Override
    public boolean hasNext() {
      return _iterator.hasNext();
    }

    @Override
    public Object next() {
      // The element is returned unchanged; only its static type widens to Object.
      return _iterator.next();
    }

    @Override
    public void remove() {
      _iterator.remove();
    }
  }
}
