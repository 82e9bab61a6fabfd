package com.ellelia.xtest.common.iterators;

import java.util.Iterator;

/**
 * Iterator that converts elements from the wrapped iterator. 
 * The <code>null</code> elements are skipped.
 * 
 *
 * @param <S> the source type
 * @param <T> the result type
 * 
 */
public abstract class AbstractConvertingIterator<S,T> extends AbstractIterator<T> 
{
  // variables ------------------------------------------------------------------------------------
  
  /** Iteration source */
  private final Iterator<S> _iterator;
  
  // constructors ---------------------------------------------------------------------------------
  
  /**
   * Creates iterator with the given source.
   * 
   * @param source iteration source
   */
  protected AbstractConvertingIterator( Iterator<S> source )
  {
    _iterator = source;
  }
  
  // methods --------------------------------------------------------------------------------------


  @Override
  protected final T fetchNext()
  {
    // Sources that convert to null are skipped, because a null from fetchNext would end the whole
    // iteration. For example, source a, b, c where b converts to null yields two results.
    T result;
    do {
      // convert is called only while the source still has elements. Once the source is exhausted
      // the results convert has buffered are taken from fetchBuffered.
      if( !_iterator.hasNext() ) { return fetchBuffered(); }
      S obj = _iterator.next();  
      result = convert( obj );
      
    } while( result == null );
    
    return result;
  }
  
  /**
   * Converts the object to the result. If a single source object could have
   * multiple results the input object should be added to the internal buffer
   * and one of the results  should be returned.<p>
   * Following invocations must check if the buffer has content and return it
   * if not empty or get the next object from the source iterator.
   * 
   * @param obj source object, can be <code>null</code> only if have been 
   *            returned from the source by the underlying iterator
   * @return result object or <code>null</code> if no more results 
   *         or the object cannot be converted
   */
  protected abstract T convert( S obj );

  /**
   * Returns the next result left in the internal buffer after the source is
   * exhausted. Subclasses that buffer results in {@link #convert(Object)}
   * must override it.
   * 
   * @return next buffered result or <code>null</code> if the buffer is empty
   */
  protected T fetchBuffered()
  {
    return null;
  }
}
