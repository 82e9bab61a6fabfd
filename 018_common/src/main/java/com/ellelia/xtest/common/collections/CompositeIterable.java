package com.ellelia.xtest.common.collections;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterable which is able to work on several underlying iterables
 *
 * @param <T> Type of iterated elements
 */
public class CompositeIterable< T > implements Iterable< T > {
  /**
   * The array is wrapped, not copied, so later changes to it are seen by iteration.
   */
  public CompositeIterable( Iterable< T > ... iterables ) {
    _iterables = Arrays.asList( iterables );
  }

  public CompositeIterable( Collection< Iterable< T > > iterables ) {
    _iterables = iterables;
  }

  public Iterator< T > iterator() {
    return new Iterator< T >() {

      private Iterator< Iterable< T > > _iterablesIterator;
      private Iterator< T > _current;

      {
        _iterablesIterator = _iterables.iterator();
        // Positions on the first iterable at creation; with no iterables there is nothing to iterate.
        _current = _iterablesIterator.hasNext() ? _iterablesIterator.next().iterator() : Collections.<T>emptyIterator();
      }

      public boolean hasNext() {
        // Skips over empty iterables until one with elements is found.
        if( _current.hasNext() ) return true;
        while( _iterablesIterator.hasNext() ) {
          _current = _iterablesIterator.next().iterator();
          if( _current.hasNext() ) return true;
        }
        return false;
      }

      public T next() {
        // Moves past exhausted iterables first, so next works without a preceding hasNext call.
        if( !hasNext() ) throw new NoSuchElementException();
        return _current.next();
      }

      public void remove() {
        _current.remove();
      }
    };
  }

  private final Collection< Iterable< T > > _iterables;
}
