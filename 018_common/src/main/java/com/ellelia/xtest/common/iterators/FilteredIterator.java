package com.ellelia.xtest.common.iterators;

import java.util.Iterator;

/**
 * Filtering iterator. Returns objects that are accepted
 * by {@link #isAccepted}.
 *
 * @param <T> the type of iterated elements.
 */
public abstract class FilteredIterator<T> extends AbstractIterator<T> {

  // variables ------------------------------------------------------------------------------------

  /** Iteration source */
  private final Iterator<T> _iterator;

  // constructors ---------------------------------------------------------------------------------

  /**
   * Creates iterator with the given source.
   * 
   * @param iterator iteration source
   */
  protected FilteredIterator( Iterator<T> iterator ) {
    _iterator = iterator;
  }

  // methods --------------------------------------------------------------------------------------

  @Override
  protected final T fetchNext() {
    // Rejected elements are skipped until one is accepted or the source ends.
    T obj = null;
    do {
      if( !_iterator.hasNext() ) {
        return null;
      }
      // A null from the source that isAccepted accepts is returned as null and ends the whole
      // iteration.
      obj = _iterator.next();
    } while( !isAccepted( obj ) );
    return obj;
  }

  /**
   * Checks if the object is accepted by this iterator. If the an @link #isAccepted
   * method returns <code>false</code>, the element is not included in this
   * iterator. The inheriting class should document the filtering rules implemented.
   * 
   * @param element the element to be tested
   * @return {@code true} if the specified element meets the criteria to be included
   *         in this iteration or {@code false} otherwise
   */
  protected abstract boolean isAccepted( T element );
}
