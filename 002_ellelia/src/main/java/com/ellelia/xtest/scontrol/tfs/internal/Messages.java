package com.ellelia.xtest.scontrol.tfs.internal;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Messages of the TFS source control.
 */
public final class Messages extends NLS {

  static {
    initMessages( Messages.class );
  }

  private Messages() {
    // not used
  }

  public static String TFSSourceControl_CannotConnect;
  public static String TFSSourceControl_CannotDetermineURL;
  public static String TFSSourceControl_IncorrectReferenceBranch;
  public static String TFSSourceControl_NotFound;
  public static String TFSSourceControlFactory_NotAvailable;
}
