/*
 * Keeps one long counter per descriptor and uses it as the weight, so the weight-based compareTo
 * inherited from AbstractStatistics orders items by their count. toString writes the bare number
 * and resolveData parses such a number back into the counter. The no-argument constructor keeps
 * the default single-element category descriptor set by AbstractStatistics.
 */
package com.ellelia.xtest.common.statistics;

/**
 * This implementation of <code>AbstractStatistics</code> representing simple number fields in structure.
 * 
 */
public class SimpleStatistics extends AbstractStatistics
{
  /** Simple value of items in structure  */
  private long _stats = 0;
  
  ///////////////////////////////////////////////////////////////////////////////
  // Constructors
  ///////////////////////////////////////////////////////////////////////////////

  public SimpleStatistics() {}
  
  /**
   * Delegates with a zero count, so the descriptor checks in the superclass still run.
   */
  public SimpleStatistics( IDescriptor category ) {
    this( category, 0L );
  }

  public SimpleStatistics( IDescriptor category, long stats ) { 
    // Throws IllegalArgumentException before the count is stored when the descriptor is null or
    // has no elements.
    super( category );
    _stats = stats;
  }

  ///////////////////////////////////////////////////////////////////////////////
  // Public stuff
  ///////////////////////////////////////////////////////////////////////////////
  
  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.statistics.IStatistics#increase()
   */
  public void increase() {
    _stats ++;
  }

  
  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return String.valueOf( _stats );
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.statistics.IStatistics#resolveData(java.lang.String)
   */
  public boolean resolveData( String sData ) {
    // Blank input is rejected up front. Parsing uses the untrimmed string, so " 5" fails below and
    // also returns false.
    if( (sData == null) || "".equals( sData.trim() ) ) {
      return false;
    }
    long stats = 0;
    try {
      stats = Long.valueOf( sData ).longValue();
    }
    catch( NumberFormatException e ) {
      // On a parse failure the previous counter stays unchanged.
      return false;
    }
    _stats = stats;
    return true;
  }

  
  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.statistics.IStatistics#getWeight()
   */
  public long getWeight() {
    return _stats;
  }
  
}
