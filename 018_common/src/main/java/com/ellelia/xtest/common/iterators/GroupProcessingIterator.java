package com.ellelia.xtest.common.iterators;

import java.util.Iterator;
import java.util.List;

/**
 * Helpful template to implement processors where the elements
 * are processed in groups but returned one by one.
 * Should be used with {@link GroupingIterator}.
 *
 * @param <S> the type of iterated elements.
 * @param <T> the type of iterated elements after processing.
 */
public abstract class GroupProcessingIterator<S,T> extends AbstractIterator<T> {

  // variables ------------------------------------------------------------------------------------

  /** Source grouping iterator */
  private final Iterator<List<S>> _iterator;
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
  protected GroupProcessingIterator( Iterator<List<S>> source ) {
    _iterator = source;
  }

  // methods --------------------------------------------------------------------------------------

  /**
   * Processes the given group of elements.
   * 
   * @param chunks the source chunks to process
   * @return list of processed elements, empty or <code>null</code> if the group gave no results.
   */
  protected abstract List<T> processGroup( List<S> chunks );

  @Override
  protected final T fetchNext() {
    // Groups whose processing gives null or an empty list are skipped, so one call may pull
    // several groups.
    while( isEmpty( _results ) && _iterator.hasNext() ) {
      _results = processGroup( _iterator.next() );
      _index = 0;
    }
    if( isEmpty( _results ) ) {
      return null;
    }
    // A null entry in the results would end the iteration, since null marks the end.
    T result = _results.get( _index++ );
    if( _index >= _results.size() ) {
      // Dropping the list after its last element makes the next call pull the next group.
      _results = null;
    }
    return result;
  }

  private static <T extends Object> boolean isEmpty( List<T> results ) {
    return results == null || results.isEmpty();
  }
}
