/*
 * Resolves debug-logging switches from a Properties object, falling back to JVM system properties,
 * and publishes the result through the replaceable INSTANCE. The context overload reads the
 * context's preferences. The no-argument overload uses empty Properties, so only system properties
 * count. Values live in static fields written by the constructor, so every instance reports the
 * most recent construction.
 */
package com.ellelia.xtest.flowanalysis.configuration.preferences;

import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;

import java.util.Properties;

public final class FALoggingOptions
{
  /**
   * INSTANCE is not final: the class initializer builds it from empty Properties, and either
   * initialize call replaces it.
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

  /**
   * For each key, the system property (defaulting to "false") is passed to UProperties as the
   * fallback for the local settings.
   */
  private FALoggingOptions( Properties localsettings )
  {
    _bIsDebugVerboseLogging = UProperties.getBoolean( localsettings, _DEBUG_VERBOSE_LOGS,
      Boolean.parseBoolean( System.getProperty( _DEBUG_VERBOSE_LOGS, "false" ) ) );

    _bIsDebugVerboseSimulationErrorLogging = UProperties.getBoolean( localsettings, _DEBUG_VERBOSE_SIMULATION_ERROR_LOGS,
      Boolean.parseBoolean( System.getProperty( _DEBUG_VERBOSE_SIMULATION_ERROR_LOGS, "false" ) ) );

    _bIsDebugPathsLogging = UProperties.getBoolean( localsettings, _DEBUG_PATHS_LOGS,
      Boolean.parseBoolean( System.getProperty( _DEBUG_PATHS_LOGS, "false" ) ) );

    // The resolved comma-separated list is split into method names. For example, "a,b" gives two
    // entries, while an empty string gives a one-element array holding the empty string.
    _asMethodsForPathsLogging = UProperties
      .getString( localsettings, _DEBUG_PATHS_METHODS_LOGS, System.getProperty( _DEBUG_PATHS_METHODS_LOGS, "" ), null )
      .split( "," );

    // Unlike the other settings, this system-property fallback defaults to null, so no non-null
    // default is supplied.
    _sDebugPreanalysisLoggingLoc = UProperties.getString( localsettings, _DEBUG_PATHS_PREANALYSIS_LOGS_LOC,
      System.getProperty( _DEBUG_PATHS_PREANALYSIS_LOGS_LOC, null ), null );
  }

  public static void initialize( ITestConfigurationServiceContext tcContext )
  {
    INSTANCE = new FALoggingOptions( tcContext.getPreferences() );
  }

  public static void initialize()
  {
    INSTANCE = new FALoggingOptions( new Properties() );
  }

  public boolean isDebugVerboseLogging()
  {
    return _bIsDebugVerboseLogging;
  }

  public boolean isDebugVerboseSimulationErrorLogging()
  {
    return _bIsDebugVerboseSimulationErrorLogging;
  }

  public boolean isDebugPathsLogging()
  {
    return _bIsDebugPathsLogging;
  }

  /**
   * Returns the shared array itself, so a caller's changes to it are seen by every later reader.
   */
  public String[] getMethodsForDebugPathsLogging()
  {
    return _asMethodsForPathsLogging;
  }

  public String getDebugPreanalysisLoggingFileLocation()
  {
    return _sDebugPreanalysisLoggingLoc;
  }
}
