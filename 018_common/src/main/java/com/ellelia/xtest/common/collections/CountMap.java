package com.ellelia.xtest.common.collections;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Model of typical operations used to count elements in data structure. */
public class CountMap< T > extends HashMap< T, Integer > {

  /**
   * Increments counter of specified element by 1.
   * 
   * @return Current count value.
   */
  public int count( T element ) {
    // Adds one to the counter and returns the new total.
    return count( element, 1 );
  }

  /** Increments counters of specified elements. */
  public void countEach( T... elements ) {
    for( T e : elements ) {
      count( e, 1 );
    }
  }

  /**
   * Increments counter of specified element by <code>count</code> value.
   * 
   * @return Current count value.
   */
  public int count( T element, int count ) {
    Integer current = get( element );
    if( current == null ) {
      // A missing key counts as zero, so the first count stores the given increment.
      current = (Integer) 0;
    }
    // A negative count lowers the counter; the entry stays in the map even when it reaches zero or
    // below.
    current = current + count;
    put( element, current );
    return current;
  }

  /** Transfers all key-counter pairs from source map by total sum. */
  public void countAll( CountMap< T > source ) {
    for( Map.Entry< T, Integer > item : source.entrySet() ) {
      count( item.getKey(), item.getValue() );
    }
  }

  /** @return Counter of specified key (0 if it has no counter) */
  public int getCount( T element ) {
    Integer result = get( element );
    if( result == null ) {
      return 0;
    }
    return result;
  }

  /** @return Count of the most often counted element. */
  public int getTopCount() {
    // Returns 0 for an empty map, because the top key is then null.
    return getCount( getTopKey() );
  }

  /** @return Most often counted element. */
  public T getTopKey() {
    if( isEmpty() ) {
      return null;
    }
    List< T > keys = getSortedKeys();
    return keys.get( 0 );
  }

  /** Total cumulative count of all entries. */
  public int getTotalCount() {
    int sum = 0;
    // The sum can overflow for very large counters.
    for( int count : values() ) {
      sum += count;
    }
    return sum;
  }

  /** @return <code>true</code> if there are two top most counters. */
  public boolean isTieOnTop() {
    List< T > keys = getSortedKeys();
    // With fewer than two keys there is nothing to tie with.
    if( size() < 2 ) {
      return false;
    }
    int count1 = getCount( keys.get( 0 ) );
    int count2 = getCount( keys.get( 1 ) );
    if( count1 == count2 ) {
      return true;
    }
    return false;
  }

  /**
   * @return All keys sorted descending by counter and ascending by <code>Object.toString()</code>
   */
  public List< T > getSortedKeys() {
    List< T > result = new ArrayList< T >( keySet() );
    // Order is by count descending, then toString ascending. For example, counts a=2, b=5, c=2
    // sort as b, a, c.
    Collections.sort( result, _comparator );
    return result;
  }

  /**
   * Prints a report of at most 25 top counters followed by the total.
   * 
   * @param target output stream
   */
  public static void report( CountMap< String > counts, PrintStream target ) {
    report( null, counts, 25, target );
  }

  /**
   * Prints a report of at most 25 top counters.
   * 
   * @param label when not <code>null</code> it is printed with the total as a header,
   *          otherwise total is showed on the end of report
   * @param target output stream
   */
  public static void report( String label,
      CountMap< String > counts,
      PrintStream target ) {
    report( label, counts, 25, target );
  }

  public static <T> void report( String label, CountMap< T > counts, int maxSize, PrintStream target ) {
    int total = counts.getTotalCount();
    if( label != null ) {
      target.println( label + " (" + total + " items)" );
    }
    int left = maxSize;
    for( T key : counts.getSortedKeys() ) {
      counts.reportKey( key, total, target );
      // After maxSize keys the rest are summarized. With 30 keys and a limit of 25, 25 lines are
      // printed, then " +5 more".
      if( --left <= 0 ) {
        target.println( " +" + ( counts.size() - maxSize ) + " more" );
        break;
      }
    }
    if( label == null ) {
      target.println( "Total: " + total + " items" );
    }
  }

  protected void reportKey( T key, int total, PrintStream target ) {
    int count = getCount( key );
    // Integer percentage rounded down; a zero total prints 0%.
    int per = total == 0 ? 0 : 100 * count / total;
    target.println( " (" + per + "%) " + key + ": " + count );
  }

  /** Compares counters descending first, then keys ascending */
  private final class ComparatorImpl implements Comparator< T > {

    /**
     * @see java.util.Comparator#compare(Object, java.lang.Object)
     */
    @SuppressWarnings("unchecked")
    public int compare( T o1, T o2 ) {
      // Subtraction is safe while counters stay non-negative and below half the int range.
      int result = getCount( o2 ) - getCount( o1 );
      if( result == 0 ) {
        // Ties are broken by toString text, so keys with the same text and count compare as equal.
        return o1.toString().compareTo( o2.toString() );
      } else {
        return result;
      }
    }
  }

  // Data
  private final Comparator< T > _comparator = new ComparatorImpl();
  private static final long serialVersionUID = 1L;

  // Disables deserialization of this class.
  private void readObject( ObjectInputStream in ) throws IOException {
    // Deserialization is refused, so instances cannot be read back from a stream.
    throw new NotSerializableException( getClass().getName() );
  }
}
