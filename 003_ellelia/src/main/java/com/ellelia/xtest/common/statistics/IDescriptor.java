package com.ellelia.xtest.common.statistics;

/**
 * Unique tag for <code>IStatistics</code> items.
 * 
 *
 * @see com.ellelia.xtest.common.statistics.IStatistics
 */
public interface IDescriptor extends Comparable {
  
  /**
   * Returns full tag values. 
   * <p>
   * Example: view "Test view" contain data from subcategories "Package1", "Package2", "Package3", 
   * "Category1", "Category2", "Category3" and name "tests". They represent statistics items in structure. In this example, each item 
   * descriptor is a String array with only one element (string). Each view data have default category name, so for first "Test view" 
   * getElements() will return {Test view, project_base_name, Package1, tests} and for second item {Test view, project_base_name, 
   * Package2, tests} and so on until last item {Test view, project_base_name, Category3, tests}.
   * 
   * @return   ordered array of element values. 
   */
  public String[] getElements();


  /**
   * Compares this <code>IDescriptor</code> to the specified object.
   * 
   * @param obj  IStatistics or IDescriptor to compare with
   *  
   * @return  A negative integer, zero, or a positive integer as this item is less than, equal to, or greater than the second.
   * 
   * @throws IllegalArgumentException   when object doesn't implement IDescriptor or IStatistics interfaces
   */
  public int compareTo( Object obj );

  /**
   * Checks, if descriptor is part of descendants elements tree. 
   * 
   * <code>False</code> if categories does not start with all argument descriptor elements or argument descriptor has the same
   * or more elements.
   * 
   * @return   <code>true</code> if this descriptors are elements part, when argument descriptor is smaller 
   *           than this.
   */
  public boolean isPartOf( IDescriptor descriptor );
}
