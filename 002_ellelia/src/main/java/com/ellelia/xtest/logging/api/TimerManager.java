package com.ellelia.xtest.logging.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages named timers grouped by category.
 */

public class TimerManager {

  /*
   *******************************************************************************
   *                                  Variables                                  *
   *******************************************************************************
   */

  private final Map<String, Long> _timers =
    Collections.synchronizedMap( new HashMap<String, Long>() );

  /*
   *******************************************************************************
   *                                  Helpers                                    *
   *******************************************************************************
   */

  private static final String ROOT_CATEGORY_IDENTIFIER = ".";

  /**
   * Returned for an invalid key or a timer that is not installed, in place of an elapsed time.
   */
  private static final long UNKNOWN_VALUE = -1;

  /*
   *******************************************************************************
   *                                  Methods                                    *
   *******************************************************************************
   */

  /**
   * Method for setting the timer.
   * @param sName  the name of the timer
   */
  public void setTimer( String sName ) {
    setTimer( ROOT_CATEGORY_IDENTIFIER, sName );
  }

  /**
   * Method for setting the timer.
   * @param sTimersCategory  the name of the category
   * @param sName  the name of the timer
   */
  public void setTimer( String sTimersCategory, String sName ) {

    // An invalid category or name is reported and the call returns without starting a timer.
    String sKey = verifyKey( sTimersCategory, sName );

    if( sKey == null ) {
      // Silently return.
      return;
    }

    synchronized( _timers ) {
      // Test whether the timer is installed.
      if( _timers.containsKey( sKey ) ) {
        ParasoftLogger l = Logger.getLogger();

        String sMsg = "Timer " + sName + " in category "
                      + sTimersCategory + " is already installed. Time settings is overwritten.";

        l.warnTrace( sMsg );
      }

      Long oTimerValue = new Long( System.currentTimeMillis() );
      _timers.put( sKey, oTimerValue );
    }
  }

  /**
   * Remove the timer specified by a name
   * @param sName  the name of the timer
   * @return long the elapsed time in milliseconds
   * @note Get elapsed time in milliseconds and remove the timer
   *       from internal storage.
   */
  public long removeTimer( String sName ) {
    return removeTimer( ROOT_CATEGORY_IDENTIFIER, sName );
  }

  /**
   * Remove the timer specified by a name
   * @param sTimersCategory  the name of the category
   * @param sName  the name of the timer
   * @return long get elapsed time in milliseconds and remove the timer
   *       from internal storage.
   */
  public long removeTimer( String sTimersCategory, String sName ) {

    // The current time is taken before validation and locking, so waiting for the lock is not
    // counted.
    long lCurrent = System.currentTimeMillis();

    String sKey = verifyKey( sTimersCategory, sName );

    if( sKey == null ) {
      // Silently return timer value.
      return UNKNOWN_VALUE;
    }

    long lStored = UNKNOWN_VALUE;

    synchronized( _timers ) {
      // Test whether the timer is installed.
      Object o = _timers.remove( sKey );
      if( !(o instanceof Long) ) {
        ParasoftLogger l = Logger.getLogger();

        String sMsg = "Timer " + sName + " is not installed in category: " + sTimersCategory;
        l.warnTrace( sMsg );

        return UNKNOWN_VALUE;
      }

      lStored = ((Long)o).longValue();
    }

    return lCurrent - lStored;
  }

  /**
   * Catch the timer without removing from storage.
   * @param sName  the name of the timer
   * @return long the elapsed time in milliseconds
   */
  public long catchTimer( String sName ) {
    return catchTimer( ROOT_CATEGORY_IDENTIFIER, sName );
  }

  /**
   * Catch the timer without removing from storage.
   * @param sTimersCategory  timer category
   * @param sName  the name of the timer
   * @return long the elapsed time in milliseconds
   */
  public long catchTimer( String sTimersCategory, String sName ) {

    // Capture current time
    long lCurrent = System.currentTimeMillis();
    String sKey = verifyKey( sTimersCategory, sName );

    if( sKey == null ) {
      // Silently return
      return UNKNOWN_VALUE;
    }

    // Test whether the timer is installed.
    Object oTimerValue = _timers.get( sKey );

    if( !(oTimerValue instanceof Long) ) {
      ParasoftLogger l = Logger.getLogger();

      String sMsg = "Timer " + sName + " is not installed in category: " + sTimersCategory;
      l.warnTrace( sMsg );

      return UNKNOWN_VALUE;
    }

    long lStored = ((Long)oTimerValue).longValue();
    return lCurrent - lStored;
  }

  /**
   * Reset the timer.
   * @param sName  the name of the timer
   * @return long  the elapsed time in milliseconds before the reset
   */
  public long resetTimer( String sName ) {
    return resetTimer( ROOT_CATEGORY_IDENTIFIER, sName );
  }

  /**
   * Reset the timer.
   * @param sTimersCategory  the name of the timer category
   * @param sName  the name of the timer
   * @return long the elapsed time in milliseconds before the reset
   */
  public long resetTimer( String sTimersCategory, String sName ) {

    long lCurrent = System.currentTimeMillis();
    String sKey = verifyKey( sTimersCategory, sName );

    if( sKey == null ) {
      // Silently return
      return UNKNOWN_VALUE;
    }

    long lStored = UNKNOWN_VALUE;

    synchronized( _timers ) {
      // Test whether the timer is installed.
      Object o = _timers.get( sKey );
      if( !(o instanceof Long) ) {
        ParasoftLogger l = Logger.getLogger();

        String sMsg = "Timer " + sName + " is not installed in category: " + sTimersCategory;
        l.warnTrace( sMsg );

        return UNKNOWN_VALUE;
      }

      // Elapsed time is measured from the old start, and the new start is read separately inside
      // the lock.
      lStored = ((Long)o).longValue();

      // Initialize new timer.
      Long oTimerValue = new Long( System.currentTimeMillis() );
      _timers.put( sKey, oTimerValue );
    }

    return lCurrent - lStored;
  }

  /** Private utility method. */
  private static String verifyKey( String sTimersCategory, String sName ) {

    if( sTimersCategory == null || sTimersCategory.trim().length() < 1 ) {
      Logger.getLogger().errorTrace( "Illegal timer category detected: " + sTimersCategory );
      return null;
    }

    if( sName == null || sName.trim().length() < 1 ) {
      Logger.getLogger().errorTrace( "Illegal timer name detected: " + sName );
      return null;
    }

    // The key is the category followed directly by the name, e.g. "." + "parse" gives ".parse".
    return sTimersCategory + sName;
  }

}
