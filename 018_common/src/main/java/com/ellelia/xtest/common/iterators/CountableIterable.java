package com.ellelia.xtest.common.iterators;

import java.util.Iterator;

/**
 * Iterable with known number of elements.
 *
 * @param <T> the type of iterated elements.
 */
public class CountableIterable<T> implements Iterable<T>, ICountable
{
  // variables ------------------------------------------------------------------------------------
  
  private final long _count;
  private final Iterable<T> _iterable;
  
  // constructors ---------------------------------------------------------------------------------
  
  /**
   * Creates the {@link CountableIterable}.
   * 
   * @param iterable the iterable object.
   * @param count the elements count.  
   */
  public CountableIterable( Iterable<T> iterable, long count )
  { 
    // The count is taken as given and never checked against what the iterable actually yields.
    _count = count;
    _iterable = iterable;
  }

  // methods --------------------------------------------------------------------------------------
  
  /**
   * {@inheritDoc}
   */
  public Iterator<T> iterator()
  {
    // Each call asks the wrapped iterable again, so re-iteration works only if that iterable
    // supports it.
    return _iterable.iterator();
  }

  /**
   * {@inheritDoc}
   */
  public long getCount()
  {
    return _count;
  }
}
