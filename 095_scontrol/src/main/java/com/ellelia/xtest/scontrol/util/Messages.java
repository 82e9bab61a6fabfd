/*
 * Declares this package's message strings as public static fields, which have no values here; the
 * static block passes this class to the inherited initMessages when it first loads.
 */
package com.ellelia.xtest.scontrol.util;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {
  public static String SourceControlUtil_CannotExecuteCommand;

  public static String SCMUtil_CannotRecognizeRepository;

  public static String SCMUtil_CannotCheckoutPath;

  public static String SCMUtil_ErrorWhileCreatingModule;

  public static String SCMUtil_ErrorSaving;

  public static String SCMUtil_ErrorCheckingOutFile;

  static {
    initMessages( Messages.class );
  }

  private Messages() {
    // prevent instantiation
  }

}
