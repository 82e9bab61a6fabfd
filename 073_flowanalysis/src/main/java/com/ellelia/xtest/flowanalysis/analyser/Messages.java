/*
 * Holds the analyser's externalised message strings as public static fields, which the static
 * initializer fills by passing this class to initExternalMessages when the class is first loaded.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.common.nls.ExternalNLS;

/**
 * Group of NL constants.
 */
public final class Messages extends ExternalNLS {

  public static String GlobalsBuilder_TASK;

  public static String MethodCallsMap_MESSAGE_COLLECTING_PROGRESS;

  public static String ExceptionsFinder_TASK;

  public static String CachesCompactor_COMPACTING_INCREMENTAL_CACHES;
  
  public static String CachesCompactor_COMPACTING;

  public static String IncrementalAnalysisManager_INCREMENTAL_ANALYSIS_PROBLEM_TITLE;

  public static String IncrementalAnalysisManager_INCREMENTAL_ANALYSIS_PROBLEM_DESCRIPTION;

  public static String IncrementalAnalysisManager_INCREMENTAL_ANALYSIS_PROBLEM_DESCRIPTION2;

  static {
    // Runs before any field is first read, because reading a static field triggers class
    // initialisation.
    initExternalMessages( Messages.class );
  }

  private Messages() {}

}
