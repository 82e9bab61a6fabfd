package com.ellelia.xtest.common.statistics;

/**
 * Item contains all needed data for user statistics calculation.
 * 
 * <p>In specified <code>StatisticsCache</code> container, each item must have unique combination of element values 
 * for getDescriptor().getElements() method and must implement <code>equals</code> and <code>hashCode()</code> methods, 
 * that can verify this condition.<p>
 * 
 * <p>If <code>IStatisticsItem</code> contain more element than another item, and other values are equals, then "more element" 
 * <code>IStatisticsItem</code> is unique. For this kind of situation <code>IStatisticsItem</code> must implements equals() and 
 * hasCode() and other components, that use it (contains) must equally use this methods.
 * 
 *
 * @see com.ellelia.xtest.common.statistics.StatisticsCache
 */
public interface IStatistics extends Comparable {

  /**
   * Returns the unique descriptor of this item in structure.
   * 
   * @return   descriptor holding ordered array of element values. 
   */
  public IDescriptor getDescriptor();

  /** 
   *  @param descriptor    new descriptor of this item 
   */
  public void setDescriptor(IDescriptor descriptor);

  /**
   * Counts by one this item value in structure.
   */
  public void increase();

  /**
   * Compares this <code>IStatistics</code> to the specified object.
   * 
   * @param item  IStatistics to compare with
   *  
   * @return  A negative integer, zero, or a positive integer as this item is less than, equal to, or greater than the second.
   * 
   * @throws IllegalArgumentException   when object doesn't implement IStatistics interface
   */
  public int compareTo( Object item );
  
  /**
   * Fills in this <code>IStatistics</code> item description and field values by one static line.
   * 
   * @return   <code>true</code> if all items filed, otherwise <code>false</code>
   * 
   * @see IStatistics#toString()
   */
  public boolean resolveData( String sData );
  
  /**
   * Gets statistics item weight in structure. Used for weighted comparision. So, it can be last modification time. 
   * @return   weight of this item
   */
  public long getWeight();
  
}
