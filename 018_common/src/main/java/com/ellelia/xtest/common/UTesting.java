package com.ellelia.xtest.common;

/**
 * Provides global mode setting for unit tests.
 */
public final class UTesting {

  //////////////////////////////////////////////////////////////////////////////
  // Constructor.
  //////////////////////////////////////////////////////////////////////////////
  private UTesting() {
    // DO NOTHING
  }

  //////////////////////////////////////////////////////////////////////////////
  // Public methods.
  //////////////////////////////////////////////////////////////////////////////
  /**
   * Set the test mode.
   */
  public static void set( final boolean bIsTesting ) {
     // This only changes what get() reports; isTestingMode() is unaffected.
     IS_TESTING = bIsTesting;
  }

  /**
   * Returns True if currently performing unit tests.  Note that this variable
   * is set by the unit test harness.  Operational code should query using
   * isTestingMode().
   */
  public static boolean get() {
    return IS_TESTING;
  }

  /**
   * Returns True if the XTEST_TESTING_MODE system property is set to true.
   */
  public static boolean isTestingMode() {
    return IS_TESIING_MODE;
  }

  public static boolean isVSTestingMode() {
    return IS_VS_TESTING_MODE;
  }

  /**
   * Sets whether the StartupJob is finished.
   */
  public static void setStartupJobFinished( final boolean bFinished ) {
    // This flag is only reset by a call with false.
    STARTUP_JOB_FINISHED = bFinished;
  }

  /**
   * Returns true iff the StartupJob is finished.
   */
  public static boolean isStartupJobFinished() {
    return STARTUP_JOB_FINISHED;
  }

  //////////////////////////////////////////////////////////////////////////////
  // Variables.
  //////////////////////////////////////////////////////////////////////////////
  /** Is current execution in testing mode. */
  private static boolean IS_TESTING = false;

  private static boolean STARTUP_JOB_FINISHED = false;

  /** Property -DXTEST_TESTING_MODE should be set when performing unit testing. */
  private static final String TESTING_MODE = "XTEST_TESTING_MODE";
  private static final String VS_TESTING_MODE = "VS_TESTING_MODE";
  /**
   * Both flags are read once at class initialization, so setting the properties later has no
   * effect. Boolean.getBoolean is true only when the property equals "true", ignoring case.
   */
  private static final boolean IS_TESIING_MODE = Boolean.getBoolean( TESTING_MODE );
  private static final boolean IS_VS_TESTING_MODE = Boolean.getBoolean( VS_TESTING_MODE );

  /**
   * Independent of the other testing flags; only setTestingOldExecution changes it.
   */
  private static boolean _bTestingOldExecution = false;

  /**
   * Internal API
   */
  public static boolean isTestingOldExecution() {
    return _bTestingOldExecution;
  }

  /**
   * Internal API
   */
  public static void setTestingOldExecution(boolean bTesting) {
    _bTestingOldExecution = bTesting;
  }

}
