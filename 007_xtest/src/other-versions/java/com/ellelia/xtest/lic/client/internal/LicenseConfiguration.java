/*
 * Holds process-wide license settings in static fields: a lazily created shared LicenseValidator
 * and the delay and period of a license check timer. The setters replace any of these, and
 * resetToDefaults restores them. The idle auto-release timeout is read once from a system property
 * as minutes, defaulting to 20, and the default timer delay is derived from it.
 */
package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.math.UInteger;

public final class LicenseConfiguration {

  private static final int _SEC = 1000;
  private static final int _MIN = 60 * _SEC;

  private LicenseConfiguration() {
    // prohibits instantiation
  }

  /**
   * Synchronized so that concurrent first calls create a single validator; after resetToDefaults
   * the next call creates a new one.
   */
  public static synchronized LicenseValidator getValidator() {
    if (VALIDATOR == null) {
      VALIDATOR = new LicenseValidator();
    }
    return VALIDATOR;
  }

  public static int getCheckTimerDelay() {
    return CHECK_TIMER_DELAY;
  }

  public static int getCheckTimerPeriod() {
    return CHECK_TIMER_PERIOD;
  }

  public static synchronized void setLicenseValidator(LicenseValidator checker) {
    VALIDATOR = checker;
  }

  public static void setTimerDelay(int delay) {
    CHECK_TIMER_DELAY = delay;
  }

  public static void setTimerPeriod(int period) {
    CHECK_TIMER_PERIOD = period;
  }

  public static synchronized void resetToDefaults() {
    VALIDATOR = null;
    CHECK_TIMER_DELAY = DEFAULT_CHECK_TIMER_DELAY;
    CHECK_TIMER_PERIOD = _MIN;
  }

  private static final int LIC_RELEASE_TIME = UInteger.parseInt(System.getProperty("parasoft.license.idle.auto.release.timeout"),20);
  /**
   * License release timeout in milliseconds.
   */
  public static final long LICENSE_RELEASE_TIMEOUT = LIC_RELEASE_TIME * _MIN;
  /**
   * Two times longer than LICENSE_RELEASE_TIMEOUT.
   */
  public static final long LONG_LICENSE_RELEASE_TIMEOUT = 2 * LICENSE_RELEASE_TIMEOUT;
  /**
   * At 20 minutes or more the delay is 5 minutes; below that it is a quarter of the timeout in
   * whole minutes, rounded down. A timeout of 10 gives 2 × 60000 = 120000 ms, and 3 gives 0.
   */
  public static final int DEFAULT_CHECK_TIMER_DELAY = LIC_RELEASE_TIME >= 20 ? 5 * _MIN : ((LIC_RELEASE_TIME / 4) * _MIN);
  public static final int DEFAULT_CHECK_TIMER_PERIOD = _MIN;

  private static LicenseValidator VALIDATOR = null;
  private static int CHECK_TIMER_DELAY = DEFAULT_CHECK_TIMER_DELAY;
  private static int CHECK_TIMER_PERIOD = DEFAULT_CHECK_TIMER_PERIOD;

}
