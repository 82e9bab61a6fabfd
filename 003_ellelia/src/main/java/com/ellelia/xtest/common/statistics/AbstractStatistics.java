package com.ellelia.xtest.common.statistics;

/**
 * Abstract implementation part of <code>IStatistics</code>. 
 * <p>
 * Provides assistance for unique items recognition and comparation: equals(), hashCode(), compareTo().
 * 
 *
 * @see com.ellelia.xtest.common.statistics.IStatistics
 */
public abstract class AbstractStatistics implements IStatistics
{

  /** Items descriptor in statistics structure  */
  protected IDescriptor _descriptor = null;
  /** Default statistics category name, used when <code>IStatistics</code> created without category name. */
  public static final String _DEFAULT_CATEGORY_NAME = "_default_category";


  ///////////////////////////////////////////////////////////////////////////////
  // Constructors
  ///////////////////////////////////////////////////////////////////////////////
  
  /**
   * Simple constructor. Uses the default category name.
   */
  AbstractStatistics() {
    _descriptor = new CategoryDescriptor( new String[] { _DEFAULT_CATEGORY_NAME } );
  }
  
  /**
   * Full constructor.
   * 
   * @param descriptor        unique descriptor of this statistics item; its elements specify parts of unique category
   *                          in the order they are stored in array
   *                          (array {Project, Recources, Android resources} recognize how "Android resources" folder in "Recources" 
   *                          folder in "Project")
   * 
   * @throws IllegalArgumentException   when descriptor is <code>null</code> or its elements length is 0
   */
  AbstractStatistics( IDescriptor descriptor ) {
    // The descriptor's elements are read here, so a descriptor returning a null array throws
    // NullPointerException instead.
    if( (descriptor == null) || (descriptor.getElements().length == 0) ) {
      throw new IllegalArgumentException( "Cannot create statistics for null or empty descriptor" );
    }
    _descriptor = descriptor;
  }
  

  ///////////////////////////////////////////////////////////////////////////////
  // Public stuff
  ///////////////////////////////////////////////////////////////////////////////
  
  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.statistics.IStatistics#getDescriptor()
   */
  public IDescriptor getDescriptor() {
    return _descriptor;
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.statistics.IStatistics#setDescriptor(com.ellelia.xtest.common.statistics.IDescriptor)
   */
  public void setDescriptor(IDescriptor descriptor) {
    // A null argument is ignored, so _descriptor never becomes null after construction.
    if (descriptor != null) {
      _descriptor = descriptor;
    }
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals( Object obj ) {
    if( !(obj instanceof IStatistics) && !(obj instanceof IDescriptor) ) {
      return false;
    }
    if( obj instanceof IStatistics ) {
      // Equality depends only on the descriptor, never on the counted value, so two items with
      // different counts but the same elements are equal.
      return _descriptor.equals( ((IStatistics)obj).getDescriptor() );
    }
    else {
      return _descriptor.equals( obj );
    }
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  public int hashCode() {
    // Delegates to the descriptor so the hash agrees with equals for both statistics and
    // descriptor arguments.
    return _descriptor.hashCode();
  }
  
  /* (non-Javadoc)
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  public int compareTo( Object item ) {
    // Unlike equals, a bare IDescriptor is rejected here, because ordering is by weight, which
    // only statistics have.
    if( !(item instanceof IStatistics) ) {
      Logger.getLogger().debug( "Cannot compare statistics, because argument is not instance of IStatistics" );
      throw new IllegalArgumentException( "Cannot compare statistics, because argument is not instance of IStatistics" );
    }
    IStatistics statsItem = (IStatistics)item;
    long weight = getWeight();
    long itemWeight = statsItem.getWeight();
    // Ordering is by weight only, so it disagrees with equals: items with equal weight compare 0
    // while being unequal.
    if( weight < itemWeight ) {
      return -1;
    }
    else if( weight > itemWeight ) {
      return 1;
    }
    else {
      return 0;
    }
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public abstract String toString();
  
  
}
