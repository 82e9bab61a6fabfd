package com.ellelia.xtest.cpp.flowanalyzer;

import com.ellelia.xtest.flowanalysis.common.nls.ExternalNLS;

/**
 * Messages of the package, filled from the <code>res/messages.properties</code> bundle of the
 * package when the class loads; each field name is a key of the bundle.
 */
public final class Messages extends ExternalNLS {

  static {
    initExternalMessages( Messages.class );
  }

  private Messages() {}

  public static String CppFlowAnalyzer_FA_ANALYZER_NAME;
  public static String CppFlowAnalyzer_FA_STARTING;
  public static String CppFlowAnalyzer_FA_FINISHED;
  public static String CppFlowAnalyzer_LOADING_INC_ANALYSIS_DATA;
  public static String CppFlowAnalyzer_EMPTY_REPOSITORY;
  public static String CppFlowAnalyzer_STORAGE_ADDITIONAL_LOCATION_DOES_NOT_EXISTS;
  public static String CppFlowAnalyzer_CHECKING_RULES;
  public static String CppFlowAnalyzer_LOADING_ANALYSIS_DATA;
  public static String CppFlowAnalyzer_BUILDING_ANALYSIS_DATA;
  public static String CppFlowAnalyzer_CHECKING;
}
