package com.ellelia.xtest.common.collections;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A specialized "map" that counts key occurrences.
 */
public class CountMap<T> extends HashMap<T,Integer>
{
  // Public ---------------------------------------------------------------------------
  
  /**
   * Increments the counter for the given key, and returns the new count.
   */
  public int count( T key )
  {
    return count( key, 1 );
  }
  
  /**
   * Increments the counter for each key passed as an argument.
   */
  public void countEach( T... keys )
  {
    for( T key : keys ) {
      count( key, 1 );
    }
  }
  
  /**
   * Increments the counter by the given amount, and returns the new count.
   */
  public int count( T key, int amount )
  {
    // An absent key counts as 0, so the first count of a key stores exactly the amount.
    Integer now = get( key );
    if( now == null ) {
      now = 0;
    }
    // Negative amounts are accepted and can bring a count to zero or below; such keys stay in the
    // map.
    now += amount;
    put( key, now );
    
    return now;
  }
  
  /**
   * Increments the counter for each key of the given map by its respective value.
   */
  public void countAll( CountMap<T> source )
  {
    for( Map.Entry<T,Integer> entry : source.entrySet() ) {
      count( entry.getKey(), entry.getValue() );
    }
  }
  
  /**
   * Returns the current count for the given key, or 0 if there is none.
   */
  public int getCount( T key )
  {
    Integer result = get( key );
    if( result == null ) {
      return 0;
    }
    
    return result;
  }
  
  /**
   * Returns the largest count in the map.
   */
  public int getTopCount()
  {
    return getCount( getTopKey() );
  }
  
  /**
   * Returns the key with the largest count in the map, or null if the map is empty.
   */
  public T getTopKey()
  {
    // Without this check the sorted key list would be empty and get(0) would throw.
    if( isEmpty() ) {
      return null;
    }
    
    List<T> keys = getSortedKeys();
    
    return keys.get( 0 );
  }
  
  /**
   * Returns the sum of all counts in the map.
   */
  public int getTotalCount()
  {
    int sum = 0;
    for( int count : values() ) {
      sum += count;
    }
    
    return sum;
  }
  
  /**
   * Returns true if the first and second entry in the map have the same count.
   */
  public boolean isTieOnTop()
  {
    List<T> keys = getSortedKeys();
    // Fewer than two keys cannot tie, so the first two sorted entries are only read when both
    // exist.
    if( size() < 2 ) {
      return false;
    }
    int count0 = getCount( keys.get( 0 ) );
    int count1 = getCount( keys.get( 1 ) );
    if( count0 == count1 ) {
      return true;
    }
    
    return false;
  }
  
  /**
   * Returns an ordered list of the map's keys, sorted by count from largest to smallest.
   * In the case of a tie, the keys will be ordered by name.
   */
  public List<T> getSortedKeys()
  {
    List<T> result = new ArrayList<T>( keySet() );
    Collections.sort( result, _comparator );
    
    return result;
  }
  
  // Report
  
  /**
   * Prints a report for the given CountMap, up to its first 25 keys.
   */
  public static void report( CountMap<String> counts, PrintStream target )
  {
    report( null, counts, 25, target );
  }
  
  /**
   * Prints a report for the given label and CountMap, up to its first 25 keys.
   */
  public static void report( String label, CountMap<String> counts, PrintStream target )
  {
    report( label, counts, 25, target );
  }
  
  /**
   * Prints a report for the given label and CountMap, up to the given number of its keys.
   */
  public static <T> void report( String label, CountMap<T> counts, int limit, PrintStream target )
  {
    int total = counts.getTotalCount();
    if( label != null ) {
      target.println( label + " (" + total + " items)" );
    }
    
    int left = limit;
    for( T key : counts.getSortedKeys() ) {
      int count = counts.getCount( key );
      // Integer division rounds down: a count of 1 out of a total of 3 prints as 33%. A total of 0
      // prints 0%.
      int percent = total == 0 ? 0 : (100 * count) / total;
      target.println( " (" + percent + "%) " + key + ": " + count );
      // After limit keys have been printed the rest are summarised; with 30 keys and a limit of 25
      // it prints " +5 more".
      if( --left <= 0 ) {
        target.println( " +" + (counts.size() - limit) + " more" );
        break;
      }
    }
    // With no label the total is printed at the end instead of in a heading.
    if( label == null ) {
      target.println( "Total: " + total + " items" );
    }
  }
  
  // Comparator
  
  /**
   * Compares CountMap keys. The highest counts are first, and ties are sorted in
   * lexicographical order of the keys' string forms.
   */
  private final class ComparatorImpl
    implements Comparator<T>
  {
    public int compare( T o1, T o2 )
    {
      // Subtracting in reverse order puts higher counts first: counts 5 and 3 give 3 - 5 = -2, so
      // the count-5 key sorts earlier.
      int result = getCount( o2 ) - getCount( o1 );
      if( result == 0 ) {
        // Equal counts fall back to the keys' toString forms, so keys must not be null and the
        // order stays stable between calls.
        return o1.toString().compareTo( o2.toString() );
      }
      
      return result;
    }
  }
  
  // Variables ------------------------------------------------------------------------
  
  private final Comparator<T> _comparator = new ComparatorImpl();
  private static final long serialVersionUID = 3L;
}
