package com.ellelia.xtest.common.iterators;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Template for implementing grouping iterators.
 * 
 *
 * 
 */
public abstract class GroupingIterator<T> extends AbstractIterator<List<T>> {
  // variables ------------------------------------------------------------------------------------

  /** Iteration source */
  protected final Iterator<T> _iterator;
  /** Last accepted element */
  protected T _lastItem = null;

  // constructors ---------------------------------------------------------------------------------

  /**
   * Creates an abstract grouping iterator.
   * 
   * @param iterator element iterator
   */
  protected GroupingIterator( Iterator<T> iterator ) {
    _iterator = iterator;
  }

  // factory --------------------------------------------------------------------------------------  
  
  /**
   * Returns new {@link GroupingIterator} instance which creates
   * groups with fixed size - number of elements in each group. 
   * The last group can contain less elements that the groups.
   * 
   * @param source element iterator
   * @param count size of each group
   * @return grouping iterator
   */
  public static <T extends Object> GroupingIterator<T> newFixedGroupIterator( Iterator<T> source,
                                                                               final int count )
  {
    // Example: count 3 over seven elements gives groups of 3, 3 and 1. A count of 1 or less gives
    // single-element groups.
    return new GroupingIterator<T>( source ) {

      @Override
      protected boolean isReady( List<T> group ) {
        if( group.size() >= count ) {
          return true;
        }
        return false;
      }

      @Override
      protected boolean isAccepted( List<T> group, T element ) {
        // isReady is checked after every add, so this refuses an element only once the group is
        // full.
        return !isReady( group );
      }
    };
  }

  // methods --------------------------------------------------------------------------------------

  /**
   * Checks if the element should be added to the group. 
   * If the an @link #isAccepted method returns <code>false</code>,
   * the current group is completed (as fetching value from
   * this iterator are returned values that should be put into the group)
   * and the current element will be the first element in the following
   * group.<p>
   * This method does not add the element to the group itself.
   * 
   * @param group the group that the value should be added to
   * @param element the element to be tested
   * @return {@code true} if the specified element meets the criteria to be added
   *         to the group or {@code false} if the element should be the first element
   *         in the next group. For the first not <code>null</code> element is 
   *         assumed to be accepted and this method is not called.
   */
  protected abstract boolean isAccepted( List<T> group, T element );

  /**
   * Checks if the group is complete. If the the group is considered incomplete,
   * it will be tested using {@link #isAccepted(List, Object)} before adding the next element.
   * 
   * @param group the grouping elements so far
   * @return <code>true</code> if the group should be returned,
   *         <code>false</code> to pass next element to {@link #isAccepted(List, Object)}.
   */
  protected boolean isReady( List<T> group ) {
    return false;
  }

  @Override
  protected List<T> fetchNext() {
    T first = null;
    // The element that closed the previous group opens this one.
    if( _lastItem != null ) {
      first = _lastItem;
      _lastItem = null;
    } else if( _iterator.hasNext() ) {
      first = _iterator.next();
    }
    // A null first element ends the iteration, even if the source has more.
    if( first == null ) {
      return null;
    }

    List<T> result = newGroup();
    result.add( first );
    // isReady is checked before any isAccepted call, so a group may be complete after one element.
    if( isReady( result ) ) {
      return result;
    }
    while( _iterator.hasNext() ) {
      T element = _iterator.next();
      if( !isAccepted( result, element ) ) {
        // The rejected element is kept rather than lost, and it starts the next group.
        _lastItem = element;
        break;
      }
      result.add( element );
      if( isReady( result ) ) {
        break;
      }
    }
    return result;
  }

  /**
   * Creates the next group to return.
   * Can be implemented to create groups with some specific properties.
   * 
   * @return list implementation
   */
  protected List<T> newGroup() {
    return new ArrayList<T>();
  }
}
