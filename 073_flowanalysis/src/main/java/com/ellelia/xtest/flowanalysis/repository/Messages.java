/*
 * Exposes message texts as public static String fields and hands this class to
 * ExternalNLS.initExternalMessages once, when the class is loaded.
 */
package com.ellelia.xtest.flowanalysis.repository;

import com.ellelia.xtest.flowanalysis.common.nls.ExternalNLS;

final class Messages extends ExternalNLS
{
  public static String FlowAnalysisTask_CreatingGraphs;

  static {
    ExternalNLS.initExternalMessages( Messages.class );
  }

  private Messages() {
  }
  
  /**
   * Fields declared after the static block have no initializer, so nothing overwrites a value set
   * during that call.
   */
  public static String NOT_ENOUGH_MEMORY;

  public static String INCREMENTAL_PROBLEM;

  public static String UNEXPECTED_PROBLEM;

  public static String BuildingGraphs_LOW_MEMORY_TITLE;
  public static String BuildingGraphs_LOW_MEMORY_CAPTION;

  public static String STORAGE_ADDITIONAL_LOCATION_DOES_NOT_EXISTS;
  public static String STORAGE_EMPTY_REPOSITORY;
}
