package com.ellelia.xtest.common.collections;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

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
        // Positions on the first iterable at creation, so an empty list of iterables throws here.
        _current = _iterablesIterator.next().iterator();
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
        // Call hasNext first; otherwise the current iterable may be exhausted while later ones are
        // not.
        return _current.next();
      }

      public void remove() {
        _current.remove();
      }
    };
  }

  private final Collection< Iterable< T > > _iterables;
}
