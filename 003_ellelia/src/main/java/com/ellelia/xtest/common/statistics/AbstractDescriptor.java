package com.ellelia.xtest.common.statistics;

import com.ellelia.xtest.common.UArrays;

/**
 * Abstract implementation part of <code>IDescriptor</code>. 
 * <p>
 * Provides assistance for unique items recognition and comparation: equals(), hashCode(), compareTo(),
 * isPartOf(), toString().
 * 
 *
 * @see com.ellelia.xtest.common.statistics.IDescriptor
 */
public abstract class AbstractDescriptor implements IDescriptor {
  /** This element specifies categories list. */
  protected String[] _asElements = null;
  

  ///////////////////////////////////////////////////////////////////////////////
  // Constructors
  ///////////////////////////////////////////////////////////////////////////////
  
  /**
   * Full constructor.
   * 
   * @param asCategories       each element of array specify part of unique category in this order, how they are stored in array
   *                           (array {Project, Recources, Android resources} recognize how "Android resources" folder in "Recources" 
   *                           folder in "Project")
   * 
   * @throws IllegalArgumentException  when {@code asCategories} is null 
   *                                   or {@code asCategories} length is 0
   */
  AbstractDescriptor( String[] asCategories ) {
    // Both null and empty are rejected, so every later method may index _asElements[0] and iterate
    // without a null check.
    if( (asCategories == null) || (asCategories.length == 0) ) {
      throw new IllegalArgumentException( "Cannot create descriptor for null or empty categories list." );
    }
    // The caller's array is kept as is, not copied; changing it later changes equals, hashCode and
    // ordering of this descriptor.
    _asElements = asCategories;
  }
  

  ///////////////////////////////////////////////////////////////////////////////
  // Public stuff
  ///////////////////////////////////////////////////////////////////////////////
  
  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.statistics.IDescriptor#getElements()
   */
  public String[] getElements() {
    // Returns the internal array itself, so callers that modify it change this descriptor's
    // identity.
    return _asElements;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals( Object obj ) {
    //can compare with other descriptor or statistics
    if( (obj instanceof IDescriptor) || (obj instanceof IStatistics) ) {
      IDescriptor descriptor = null;
      if( obj instanceof IDescriptor ) {
        descriptor = (IDescriptor)obj;
      }
      else {
        // Accepting a statistics item lets List.indexOf and List.remove find an IStatistics by
        // passing its IDescriptor.
        descriptor = ((IStatistics)obj).getDescriptor();
      }
      String[] asElements = descriptor.getElements();
      if( asElements.length != _asElements.length ) {
        return false;
      }
      for( int i=0; i<asElements.length; i++ ) {
        // Elements are compared by value and in order; a null element in the argument throws
        // NullPointerException.
        if( !asElements[i].equals( _asElements[i] ) ) {
          return false;
        }
      }
      return true;
    }
    return false;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  public int hashCode() {
    return UArrays.hashCode( _asElements );
  }
  
  /* (non-Javadoc)
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  public int compareTo( Object obj ) {
    if( !(obj instanceof IDescriptor) && !(obj instanceof IStatistics) ) {
      Logger.getLogger().debug( "Cannot compare, because argument is not a descriptor or statistics" );
      throw new IllegalArgumentException( "Cannot compare, because argument is not a descriptor or statistics." );
    }
    IDescriptor descriptor = null;
    if( obj instanceof IStatistics ) {
      descriptor = ((IStatistics)obj).getDescriptor();
    }
    else {
      descriptor = (IDescriptor)obj;
    }
    String[] asElements = descriptor.getElements();
    // Compares only the common prefix first; e.g. {"a","b"} vs {"a","c"} returns from the second
    // element.
    int lastIndex = Math.min( asElements.length, _asElements.length );
    for( int i=0; i<lastIndex; i++ ) {
      int res = _asElements[i].compareTo( asElements[i] );
      if( res != 0 ) {
        return res;
      }
    }
    // With an equal prefix the shorter one sorts first, so {"a"} precedes {"a","b"}, keeping a
    // parent before its parts.
    if( _asElements.length < asElements.length ) {
      return -1;
    }
    else if( _asElements.length > asElements.length ) {
      return 1;
    }
    return 0;
  }
  
  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.statistics.IDescriptor#isPartOf(com.ellelia.xtest.common.statistics.IDescriptor)
   */
  public boolean isPartOf( IDescriptor descriptor ) {
    String[] asElements = descriptor.getElements();
    // The argument must be strictly shorter: an equal-length descriptor is never a part, even when
    // all elements match.
    if( asElements.length >= _asElements.length ) {
      return false;
    }
    // Returns true only when this descriptor starts with every element of the argument, e.g.
    // {"a","b"} is part of {"a"}.
    for( int i=0; i<asElements.length; i++ ) {
      if( !asElements[i].equals( _asElements[i] ) ) {
        return false;
      }
    }
    return true;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString() {
    StringBuffer sbResult = new StringBuffer();
    for( String _asElement : _asElements ) {
      // Each element is wrapped as ["value"], so {"a","b"} prints ["a"]["b"]; quotes inside
      // elements are not escaped.
      sbResult.append( "[\"" );
      sbResult.append( _asElement );
      sbResult.append( "\"]" );
    }
    return sbResult.toString();
  }
  
}
