package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.math.UInteger;

/**
 * Defines configuration for the LicenseValidator object.
 */
public final class LicenseConfiguration
{
  private LicenseConfiguration()
  { // empty
  }

  /** @return default license configuration */
  public synchronized static LicenseValidator getValidator()
  {
    // Created lazily under the class lock, so all callers share one instance until it is reset or
    // replaced.
    if( VALIDATOR == null ) {
      VALIDATOR = new LicenseValidator();
    }
    return VALIDATOR;
  }

  /** @return unique REST clients factory */
  public synchronized static LicenseServerRestClientsFactory getRestClientsFactory()
  {
    if( API_CLIENT_FACTORY == null ) {
      API_CLIENT_FACTORY = new LicenseServerRestClientsFactory();
    }
    return API_CLIENT_FACTORY;
  }
  
  /** @return 
   * <code>LicenseCheckTimer</code> task delay time */
  public static int getCheckTimerDelay()
  {
    return CHECK_TIMER_DELAY;
  }

  /**
   * @return 
   * <code>LicenseCheckTimer</code> task period
   */
  public static int getCheckTimerPeriod()
  {
    return CHECK_TIMER_PERIOD;
  }

  /** Sets the 
   * <code>LicenseValidator</code> for current configuration.
   * @param checker The <code>LicenseValidator</code> to set.
   */
  public synchronized static void setLicenseValidator( LicenseValidator checker )
  {
    VALIDATOR = checker;
  }


  /** Sets the 
   * <code>LicenseCheckTimer</code> task delay time.
   * @param delay the delay of <code>LicenseCheckTimer</code> task
   */
  public static void setTimerDelay( int delay )
  {
    // Not synchronized, unlike the other setters. It only affects timers started after the call.
    CHECK_TIMER_DELAY = delay;
  }
  
  /** Sets the 
   * <code>LicenseCheckTimer</code> task period time.
   * @param period the period of <code>LicenseCheckTimer</code> task
   */
  public static void setTimerPeriod( int period )
  {
    CHECK_TIMER_PERIOD = period;
  }  

  
  /**
   * Resets configuration data to the defaults.
   */
  public synchronized static void resetToDefaults()
  {
    // The validator is recreated on the next getValidator call. The REST client factory is kept.
    VALIDATOR = null;
    CHECK_TIMER_DELAY = DEFAULT_CHECK_TIMER_DELAY;
    CHECK_TIMER_PERIOD = 60 * 1000; // 1 minute
  }
  
  
  /** Minutes/Seconds */
  private static final int _SEC = 1000;
  private static final int _MIN = 60 * _SEC;

  /** 
   * License release time in minutes.
   */
  private static final int LIC_RELEASE_TIME =
    UInteger.parseInt( System.getProperty("parasoft.license.idle.auto.release.timeout" ), 20 );

  /**
   * With the default 20 minutes this is 20 * 60,000 = 1,200,000 ms.
   */
  public static final long LICENSE_RELEASE_TIMEOUT = LIC_RELEASE_TIME * _MIN;
  
  /**
   * Twice the release timeout, so 2,400,000 ms (40 minutes) by default.
   */
  public static final long LONG_LICENSE_RELEASE_TIMEOUT = 2 * LICENSE_RELEASE_TIMEOUT;

  /** Default delay of <code>LicenseCheckTimer</code> task: 5 min after start, or a quarter of a shorter release time */
  public static final int DEFAULT_CHECK_TIMER_DELAY = LIC_RELEASE_TIME >= 20 ? 5 * _MIN : LIC_RELEASE_TIME / 4 * _MIN;

  /** Default period of <code>LicenseCheckTimer</code> task: 1 min every 1 min */
  public static final int DEFAULT_CHECK_TIMER_PERIOD = 1 * _MIN;
  
  /** License checker valid instance. */
  private static LicenseValidator VALIDATOR = null;
  
  /** the API client factory unique instance */
  private static LicenseServerRestClientsFactory API_CLIENT_FACTORY = null;
    
  /** Actual delay of <code>LicenseCheckTimer</code> task. */
  private static int CHECK_TIMER_DELAY = DEFAULT_CHECK_TIMER_DELAY;

  /** Actual period of <code>LicenseCheckTimer</code> task. */
  private static int CHECK_TIMER_PERIOD = 1 * _MIN;

}
