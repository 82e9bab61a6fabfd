package com.ellelia.xtest.common.iterators;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Iterates over the sequences of elements returned by several iterators.
 * <p>
 * The iteration over all the provided iterators is finished when all the 
 * iterators are consumed.
 * 
 *
 * @param T the type of iterated elements.
 *
 * 
 */
public class MultipleIterator<T extends Object> extends AbstractIterator<T>
{
  // variables ------------------------------------------------------------------------------------
  
  private final List<Iterator<T>> _iterators;

  // constructors ---------------------------------------------------------------------------------
  
  /**
   * Creates new iterator from the given iterators.
   * 
   * @param iterators the iterators to be processed
   */
  public MultipleIterator( Iterator<T>... iterators )
  {
    this( Arrays.asList( iterators ) );
  }
  
  /**
   * Creates new iterator from the given iterators.
   * 
   * @param iterators the iterators to be processed
   */
  public MultipleIterator( List<Iterator<T>> iterators )
  {
    // Copied into a LinkedList because exhausted iterators are removed, which a fixed-size
    // Arrays.asList list would refuse. The caller's list stays unchanged.
    _iterators = new LinkedList<Iterator<T>>( iterators );
  }

  // methods --------------------------------------------------------------------------------------

  @Override
  protected T fetchNext()
  {
    if( _iterators.isEmpty() ) { return null; }
    
    // The first iterator is drained before the next one is touched.
    Iterator<T> iterator = _iterators.get( 0 );
    if( iterator.hasNext() ) {
      return iterator.next();
      
    } else {
      _iterators.remove( 0 );
      // Recursion skips every exhausted iterator; its depth is at most their number.
      return fetchNext();
    }
    
  }
}
