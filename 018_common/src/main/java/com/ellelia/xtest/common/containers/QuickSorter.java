package com.ellelia.xtest.common.containers;

import java.util.Comparator;
import java.util.List;

/**
 * Sorts given list using Quick Sort algorithm with passed comparator.
 */
public class QuickSorter implements Runnable {

  /** List to sort. */
  private List _sortedList = null;

  /** Comparator to compare objects. */
  private Comparator _comparator = null;

  /**
   * Creates new sorter.
   * 
   * @param sortedList
   *        list to sort.
   * @param comparator
   *        comparator to compare objects.
   */
  public QuickSorter( List sortedList, Comparator comparator ) {
    _comparator = comparator;
    _sortedList = sortedList;
  }

  /**
   * Returns sorted list (sort is not done yet if calling runner).
   * 
   * @return a list to sort.
   */
  public List getSortedList() {
    return _sortedList;
  }

  /**
   * Starts sorting. The list is sorted in place; any error thrown while
   * sorting is logged.
   */
  @Override
  public void run() {
    try {
      // An empty list gives right = -1, and the get in quickSort then throws; run catches and logs
      // that, so an empty list is simply left as it is.
      quickSort( 0, _sortedList.size() - 1 );

    }
    catch( Throwable thr ) {
      // Errors are only logged, never rethrown, so a caller using this as a Runnable cannot tell a
      // failed sort from a finished one.
      Logger.getLogger().error( thr );
    }
  }

  /**
   * Does QuickSort algorithm. Slightly overriden to work on inclusive for
   * right index.
   * 
   * @param left
   *        first index of list (inclusive by default).
   * @param right
   *        last index of list
   */
  private void quickSort( int left, int right ) {
    int i = left;
    int j = right;
    // The pivot value is read before any swap. It stays fixed even if its slot moves, which is why
    // the scans compare against the value and not an index.
    Object center = _sortedList.get( ( left + right ) / 2 );
    while( i <= j ) {
      // The bound checks keep the scans inside [left, right] even when the comparator is
      // inconsistent.
      while( _comparator.compare( _sortedList.get( i ), center ) < 0 && i < right ) {
        i++;
      }
      while( _comparator.compare( _sortedList.get( j ), center ) > 0 && j > left ) {
        j--;
      }
      if( i <= j ) {
        // Indexes that meet on the same element still advance, so the loop always ends.
        if( i != j ) {
          swap( i, j );
        }
        i++;
        j--;
      }
    }
    // After partitioning, j < i. Only the parts still holding more than one element are sorted
    // again.
    if( left < j ) {
      quickSort( left, j );
    }
    if( right > i ) {
      quickSort( i, right );
    }
  }

  /**
   * Swaps two elements in list.
   * 
   * @param i
   *        first index.
   * @param j
   *        second index
   */
  protected void swap( int i, int j ) {
    Object temp = _sortedList.get( i );
    _sortedList.set( i, _sortedList.get( j ) );
    _sortedList.set( j, temp );
  }

}
