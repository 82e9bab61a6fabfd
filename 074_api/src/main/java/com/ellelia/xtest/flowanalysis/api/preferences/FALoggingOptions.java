/*
 * Holds the debug logging switches for flow analysis, read from a Properties set with same-named
 * JVM system properties as fallback. All five values sit in static fields that the private
 * constructor overwrites, so every instance reports the latest construction. INSTANCE starts from
 * empty Properties, meaning system properties alone. Either initialize replaces it, from the test
 * configuration's preferences or again from empty Properties.
 */
package com.ellelia.xtest.flowanalysis.api.preferences;

import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;

import java.util.Properties;

public final class FALoggingOptions {

  /**
   * Public and non-final, so initialize can swap it; at class loading it reflects system
   * properties only.
   */
  public static FALoggingOptions INSTANCE = new FALoggingOptions( new Properties() );

  private static final String _DEBUG_VERBOSE_LOGS = "flowanalysis.debug.verbose.logging";
  private static final String _DEBUG_VERBOSE_SIMULATION_ERROR_LOGS = "flowanalysis.debug.verbose.simulation.error.logging";
  private static final String _DEBUG_PATHS_LOGS = "flowanalysis.paths.logging";
  private static final String _DEBUG_PATHS_METHODS_LOGS = "flowanalysis.paths.logging.methods";
  private static final String _DEBUG_PATHS_PREANALYSIS_LOGS_LOC = "flowanalysis.debug.preanalysis.logging.loc";

  private static boolean _bIsDebugVerboseLogging;
  private static boolean _bIsDebugVerboseSimulationErrorLogging;
  private static boolean _bIsDebugPathsLogging;
  private static String[] _asMethodsForPathsLogging;
  private static String _sDebugPreanalysisLoggingLoc;

  private FALoggingOptions( Properties localsettings ) {
    // Each value comes from localsettings if present, otherwise from the system property,
    // otherwise false; a localsettings value other than "true" (any case) gives false without
    // falling back.
    _bIsDebugVerboseLogging = UProperties.getBoolean( localsettings, _DEBUG_VERBOSE_LOGS,
      Boolean.parseBoolean( System.getProperty( _DEBUG_VERBOSE_LOGS, "false" ) ) );
    _bIsDebugVerboseSimulationErrorLogging = UProperties.getBoolean( localsettings, _DEBUG_VERBOSE_SIMULATION_ERROR_LOGS,
      Boolean.parseBoolean( System.getProperty( _DEBUG_VERBOSE_SIMULATION_ERROR_LOGS, "false" ) ) );
    _bIsDebugPathsLogging = UProperties.getBoolean( localsettings, _DEBUG_PATHS_LOGS,
      Boolean.parseBoolean( System.getProperty( _DEBUG_PATHS_LOGS, "false" ) ) );
    // An unset key yields [""], since splitting an empty string gives one empty element; "a, b"
    // gives ["a", " b"] because entries are not trimmed individually.
    _asMethodsForPathsLogging = UProperties.getString( localsettings, _DEBUG_PATHS_METHODS_LOGS,
      System.getProperty( _DEBUG_PATHS_METHODS_LOGS, "" ), null ).split( "," );
    // Stays null when neither source sets it.
    _sDebugPreanalysisLoggingLoc = UProperties.getString( localsettings, _DEBUG_PATHS_PREANALYSIS_LOGS_LOC,
      System.getProperty(  _DEBUG_PATHS_PREANALYSIS_LOGS_LOC, null ), null);
  }

  public static void initialize( ITestConfigurationServiceContext tcContext ) {
    INSTANCE = new FALoggingOptions( tcContext.getPreferences() );
  }

  public static void initialize() {
    INSTANCE = new FALoggingOptions( new Properties() );
  }

  public boolean isDebugVerboseLogging() {
    return _bIsDebugVerboseLogging;
  }

  public boolean isDebugVerboseSimulationErrorLogging() {
    return _bIsDebugVerboseSimulationErrorLogging;
  }

  public boolean isDebugPathsLogging() {
    return _bIsDebugPathsLogging;
  }

  public String[] getMethodsForDebugPathsLogging() {
    return _asMethodsForPathsLogging;
  }

  public String getDebugPreanalysisLoggingFileLocation() {
    return _sDebugPreanalysisLoggingLoc;
  }

}
