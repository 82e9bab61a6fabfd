package com.ellelia.xtest.common.iterators;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Iterates over the sequences of elements returned by the underlying iterators
 * calling each of the iterators in turn.<p> 
 * The following elements return order can be represented by the following
 * pseudocode: <p>
 * hasNext;<br>
 * next -> iterator0.next<br>
 * hasNext<br>
 * next -> iterator1.next<br>
 * next -> iterator2.next<br>
 * next -> iterator1.next<br>
 * next -> iterator2.next<br>
 * next -> iterator2.next<br>
 * .
 * <p>
 * The iteration over all the provided iterators is finished when all the 
 * iterators are consumed.
 * 
 *
 * @param T the type of iterated elements.
 *
 */
public class MultipleAlternatingIterator<T extends Object> extends AbstractIterator<T>
{
  // variables ------------------------------------------------------------------------------------
  
  private final List<Iterator<T>> _iterators;
  private int _index;

  // constructors ---------------------------------------------------------------------------------
  
  /**
   * Creates new iterator from the given iterators.
   * 
   * @param iterators the iterators to be processed
   */
  public MultipleAlternatingIterator( Iterator<T>... iterators )
  {
    // The array is copied into a LinkedList, because exhausted iterators are removed from it.
    this( new LinkedList<Iterator<T>>( Arrays.asList( iterators ) ) );
  }
  
  /**
   * Creates new iterator from the given iterators.
   * 
   * @param iterators the iterators to be processed
   */
  public MultipleAlternatingIterator( List<Iterator<T>> iterators )
  {
    // The list is used as given, not copied. It must be mutable and is emptied as iterators run
    // out.
    _iterators = iterators;
    _index = 0;
  }

  // methods --------------------------------------------------------------------------------------

  @Override
  protected T fetchNext()
  {
    if( _iterators.isEmpty() ) { return null; }
    
    // Wraps around after the last iterator.
    if( _index >= _iterators.size() ) {
      _index = 0;
    }
    
    Iterator<T> iterator = _iterators.get( _index );
    if( iterator.hasNext() ) {
      _index++;
      return iterator.next();
      
    } else {
      // Removal shifts the next iterator into _index, so the index is not advanced. Recursion
      // depth is at most the number of iterators. Example: A(1), B(2), C(3) yield A1 B1 C1 B2 C2
      // C3.
      _iterators.remove( _index );
      return fetchNext();
    }
    
  }
}
