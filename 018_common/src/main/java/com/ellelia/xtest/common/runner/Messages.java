/*
 * Declares runner-package message strings as public static fields and hands the class to
 * initMessages when it loads; instances are never created.
 */
package com.ellelia.xtest.common.runner;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Messages for the runner package.
 */
public final class Messages extends NLS {

  public static String LOADING_RESULTS;
  public static String RUNNING_CONFIGURATION;
  public static String CQA_CONSOLE_NAME;
  public static String INCONSISTENT_HOST_NAME_MSG;
  public static String FA_FOR_UTA_CONSOLE_NAME;

  static {
    initMessages( Messages.class );
  }

  private Messages(){}

}
