package com.ellelia.xtest.common.iterators;

import java.util.Iterator;
import java.util.List;

/**
 * Helpful template to implement processors where the elements
 * are processed one by one into lists of results which are returned one by one.
 * 
 * 
 */
public abstract class SingleItemProcessingIterator<S,T> extends AbstractIterator<T> {

  // variables ------------------------------------------------------------------------------------

  /** Iteration source */
  private final Iterator<S> _iterator;
  /** Processing results */
  private List<T> _results = null;
  /** Index of currently returned element in the _results */
  private int _index = 0;

  // constructors ---------------------------------------------------------------------------------

  /**
   * Creates iterator with the given source.
   * 
   * @param source source
   */
  protected SingleItemProcessingIterator( Iterator<S> source ) {
    _iterator = source;
  }

  // methods --------------------------------------------------------------------------------------

  /**
   * Processes the next element of the iteration.
   * 
   * @param item the source element to process
   * @return list of processed elements, empty or <code>null</code> if the source element
   *         gave no results.
   */
  protected abstract List<T> processItem( S item );

  @Override
  protected final T fetchNext() {
    // Items whose processing gives null or an empty list are skipped, so one call may consume
    // several source items.
    while( isEmpty( _results ) && _iterator.hasNext() ) {
      _results = processItem( _iterator.next() );
      _index = 0;
    }
    if( isEmpty( _results ) ) {
      return null;
    }
    // A null entry in the results would end the whole iteration, since null marks the end.
    T result = _results.get( _index++ );
    if( _index >= _results.size() ) {
      // Clearing the list after its last element makes the next call process the next item.
      _results = null;
    }
    return result;
  }

  private static <T extends Object> boolean isEmpty( List<T> results ) {
    return results == null || results.isEmpty();
  }
}
