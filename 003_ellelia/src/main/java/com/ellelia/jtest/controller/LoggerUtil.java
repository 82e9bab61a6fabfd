package com.ellelia.jtest.controller;

import com.ellelia.jtest.controller.api.configuration.IJtestApplicationContext;
import com.ellelia.xtest.results.api.IResult;

import java.util.Iterator;

/**
 * Additional logging verbosity settings.
 * 
 */
public final class LoggerUtil {

  public static final String ANALYSERRESULTS_VERBOSE_ENABLED = "jtest.logging.analyserresults.verbose.enabled"; 
  
  /**
   * Static and false until initialize runs; a missing or non-"true" preference also leaves it
   * false, since parseBoolean(null) is false.
   */
  private static boolean _bAnalylserResultsVerbose = false;

  /**
   * Prevent Instance creation.
   */
  private LoggerUtil() {
  }

  /**
   * Initialize required logging verbose setting.
   * 
   * @param configuration Jtest configuration.
   */
  public static void initialize(IJtestApplicationContext configuration) {    
    _bAnalylserResultsVerbose = Boolean.parseBoolean(configuration.getPreference(ANALYSERRESULTS_VERBOSE_ENABLED));
  }

  /**
   * Is analyser results dumping enabled.
   * 
   * @return true if analyser results should be dumped.
   */
  public static boolean isAnalylserResultsVerbose() {
    return _bAnalylserResultsVerbose;
  }

  /**
   * Dump analyser results.
   * 
   * @param results reported analyser results.
   */
  public static void dumpAnalyserResults(Iterable<IResult> results) {
    // Each result is written through toString at debug level, so output depends on the logger's
    // debug setting, not only on the verbose flag.
    for( Iterator<IResult> iterator = results.iterator(); iterator.hasNext(); ) {
      Logger.getLogger().debug(iterator.next().toString());
    }
  }
}
