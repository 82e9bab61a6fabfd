package com.ellelia.xtest.common.iterators;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An iterator wrapper which allows to add listeners for events on this iterator.
 * 
 */
@SuppressWarnings( "unqualified-field-access" )
public class ListenableIteratorWrapper<T extends Object> implements Iterator<T>
{
  // variables ------------------------------------------------------------------------------------
  
  private final Iterator<T> _iterator;
  private final List<IIteratorWrapperListener<T>> _listeners;

  // constructors ---------------------------------------------------------------------------------
  
  public ListenableIteratorWrapper( Iterator<T> iterator )
  {
    _iterator = iterator;
    _listeners = new ArrayList<IIteratorWrapperListener<T>>();
  }
  
  // methods --------------------------------------------------------------------------------------

  /*-(javadoc)-----------------------------------------------------------------------------------++
   * see javadoc from {@link Iterator#hasNext()} */
  public boolean hasNext()
  {
    // hasNext and remove pass straight through and notify no listener.
    return _iterator.hasNext();
  }

  /*-(javadoc)-----------------------------------------------------------------------------------++
   * see javadoc from {@link Iterator#next()} */
  public T next()
  {
    T item = _iterator.next();
    // Listeners run in the order added, after the source returned the element and before the
    // caller gets it. An exception from a listener reaches the caller after the element was
    // already consumed.
    for( IIteratorWrapperListener<T> listener : _listeners ) {
      listener.processedNext( item );
    }
    return item;
  }

  /*-(javadoc)-----------------------------------------------------------------------------------++
   * see javadoc from {@link Iterator#remove()} */
  public void remove()
  {
    _iterator.remove();
  }

  /**
   * Adds a listener for events on this iterator. If the listener is already added,
   * this operation has no effect.
   * 
   * @param listener a listener for processing events on underlying iterator
   */
  public void add( IIteratorWrapperListener<T> listener )
  {
    // A null listener is ignored.
    if( listener == null ) {
      return;
    }
    // Duplicates are detected with equals, so an equal listener is not added twice.
    if( _listeners.contains( listener ) ) {
      return;
    }
    _listeners.add( listener );
  }
  
  // helper methods -------------------------------------------------------------------------------
  
  /**
   * Listener for any event on this iterator.
   *
   * @param <T> the type of items in the list iterator
   */
  public interface IIteratorWrapperListener<T> {

    /**
     * Called when a next iterator's element was returned to the iterator's
     * user.
     * 
     * @param nextItem the next returned element
     */
    public void processedNext( T nextItem );
  }
}
