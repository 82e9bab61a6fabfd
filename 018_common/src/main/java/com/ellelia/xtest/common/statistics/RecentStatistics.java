package com.ellelia.xtest.common.statistics;

/**
 * Statistics item which remembers when it was last increased; the more recent, the heavier.
 */
public class RecentStatistics extends AbstractStatistics
{
  private long _lastTime = 0;

  /**
   * Used when an item is created by class name. The time stays 0 until increase or resolveData
   * sets it.
   */
  public RecentStatistics() {}

  public RecentStatistics( IDescriptor category ) {
    super( category );
    _lastTime = System.currentTimeMillis();
  }

  /**
   * Records the current time.
   */
  public void increase() {
    _lastTime = System.currentTimeMillis();
  }

  public String toString() {
    return String.valueOf( _lastTime );
  }

  /**
   * Reads back the text written by toString. Blank or non-numeric text leaves the time unchanged
   * and returns false.
   */
  public boolean resolveData( String sData ) {
    if( (sData == null) || "".equals( sData.trim() ) ) {
      return false;
    }
    try {
      _lastTime = Long.parseLong( sData.trim() );
      return true;
    } catch( NumberFormatException e ) {
      return false;
    }
  }

  /** @return the time of the last increase in milliseconds */
  public long getWeight() {
    return _lastTime;
  }
}
