package com.ellelia.xtest.flowanalysis.checker;

/**
 * Constants used by checker components.
 */
public final class CheckerConstants {

  // prevent from initialization
  private CheckerConstants() {}

  /**
   * Identifier of owner of file storages written by flow analysis.
   */
  public static final String FLOWANALYSIS_OWNER_ID          = "com.ellelia.xtest.checker.flowanalysis"; //$NON-NLS-1$

  /**
   * Version of the flow analysis storage.
   */
  public static final int    FLOWANALYSIS_STORAGE_VERSION   = 2;

}
