package com.ellelia.xtest.common.iterators;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * General iterators utility methods.
 * 
 */
public final class IteratorUtil {

  private IteratorUtil() {
    // no instances
  }

  /**
   * Creates new list and put iterable elements into it.
   * 
   * @param iterable the iterable object
   * @return list with iterable elements
   */
  public static <T> List<T> asList( Iterable<T> iterable ) {
    List<T> result = new ArrayList<T>();
    for( T t : iterable ) {
      result.add( t );
    }
    return result;
  }

  /**
   * Returns number of elements returned by iterator.
   * Iterates through all elements returned by this iterator.
   * 
   * @param iterator the iterator
   * @return number of elements
   */
  public static <T extends Object> int countElements( Iterator<T> iterator ) {
    // Consumes the iterator, which is exhausted afterwards.
    int result = 0;
    while( iterator.hasNext() ) {
      result++;
      iterator.next();
    }
    return result;
  }

  /**
   * Returns new iterable based on the input iterator. The
   * returned iterable can be iterated only once.
   * 
   * @param iterator the source iterator
   * @return the iterable returning the given iterator
   */
  public static <T extends Object> Iterable<T> singletonIterable( final Iterator<T> iterator )
  {
    return new Iterable<T>() {
      private boolean _bUsed = false;

      public Iterator<T> iterator() {
        // The same iterator object would be handed out again, so a second pass would see nothing;
        // refusing makes that explicit.
        if( _bUsed ) {
          throw new IllegalStateException( "Cannot iterate more than once." );
        }
        _bUsed = true;
        return iterator;
      }
    };
  }

  /**
   * Returns new {@link Iterable} that will read the elements from the source
   * iterator on the next {@link Iterable#iterator()} invocations, rather than
   * on an invocation of {@link #lazyIterable(Iterator)}.<p>
   * The elements returned by next {@link Iterable#iterator()} invocations are
   * cached after obtaining them from the source iterator for the first time,
   * so they will be available in next iterations even if they have been changed
   * in the source container meanwhile.<p>
   * This method should be used when iterating over an empty container is needed
   * but the elements will be read later.
   * 
   * @param iterator the source iterator.
   * @return the {@link Iterable} instance read elements on next 
   *         {@link Iterable#iterator()} invocations.
   */
  public static <T extends Object> Iterable<T> lazyIterable( final Iterator<T> iterator )
  {
    return new Iterable<T>() {
      private List<T> _elements = null;

      public Iterator<T> iterator() {
        // Later iterators read only the shared cache and never touch the source. They see what the
        // first iterator has pulled so far, including elements it pulls while they run.
        if( _elements != null ) {
          return new ListReadingIteratorImpl<T>( _elements );
        } else {
          // The first iterator both reads the source and fills the cache.
          _elements = new ArrayList<T>();
          return new ListPopulatingIteratorImpl<T>( iterator, _elements );
        }
      }
    };
  }

  private final static class ListPopulatingIteratorImpl<T extends Object> extends
    AbstractIterator<T>
  {
    private final Iterator<T> _iterator;
    private final List<T> _elements;

    public ListPopulatingIteratorImpl( Iterator<T> iterator, List<T> elements ) {
      _iterator = iterator;
      _elements = elements;
    }

    @Override
    protected T fetchNext() {
      if( !_iterator.hasNext() ) {
        return null;
      } else {
        T next = _iterator.next();
        _elements.add( next );
        return next;
      }
    }
  }

  private final static class ListReadingIteratorImpl<T extends Object> extends AbstractIterator<T>
  {
    private final List<T> _elements;
    private int _currentIndex = 0;

    public ListReadingIteratorImpl( List<T> elements ) {
      _elements = elements;
    }

    @Override
    protected T fetchNext() {
      int currentSize = _elements.size();
      // Size is read on every fetch, so elements appended meanwhile by the populating iterator are
      // still returned.
      if( currentSize <= _currentIndex ) {
        return null;
      } else {
        T next = _elements.get( _currentIndex );
        _currentIndex++;
        return next;
      }
    }
  }

  /**
   * Provides {@link Iterable} which allows concurrent iteration over the source
   * iterator, and returned elements are cached separately for each of the
   * iterators created so far.<p>
   * The returned iterators are not thread-safe.
   * 
   * @param iterator the source iterator
   * @return the iterable sharing the source iterator between its iterators
   */
  public static <T extends Object> Iterable<T> alternatingIterable( final Iterator<T> iterator )
  {
    return new Iterable<T>() {
      // Every iterator created is registered here and stays registered.
      private List<ListAlternatingIteratorImpl<T>> _iteratorList = new ArrayList<ListAlternatingIteratorImpl<T>>();

      public Iterator<T> iterator() {
        return new ListAlternatingIteratorImpl<T>( iterator, _iteratorList );
      }

    };
  }

  private final static class ListAlternatingIteratorImpl<T extends Object> extends
    AbstractIterator<T>
  {
    private final Iterator<T> _iterator;
    private final List<T> _elements;
    private final List<ListAlternatingIteratorImpl<T>> _iteratorList;

    public ListAlternatingIteratorImpl( Iterator<T> iterator,
                                        List<ListAlternatingIteratorImpl<T>> iteratorList ) {
      _iterator = iterator;
      _elements = new LinkedList<T>();
      _iteratorList = iteratorList;
      // Registration in the constructor means an iterator receives only elements pulled from the
      // source after its creation.
      _iteratorList.add( this );
    }

    private void addElement( T element ) {
      _elements.add( element );
    }

    @Override
    protected T fetchNext() {
      // Elements pulled earlier by other iterators are served from this queue first.
      if( _elements.size() > 0 ) {
        return _elements.remove( 0 );
      } else {
        if( !_iterator.hasNext() ) {
          return null;
        } else {
          T next = _iterator.next();
          // Each new source element is queued for every registered iterator, this one included, so
          // each sees it exactly once.
          for( ListAlternatingIteratorImpl<T> iterator : _iteratorList ) {
            iterator.addElement( next );
          }
          // This iterator is registered, so its own queue has just received the element.
          return _elements.isEmpty() ? null : _elements.remove( 0 );
        }
      }
    }
  }

}
