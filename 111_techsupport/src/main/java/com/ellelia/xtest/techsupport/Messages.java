/*
 * Declares the externalized message strings the tech support service writes to the console and the
 * package log. The class passes itself to NLS.initMessages when it loads.
 */
package com.ellelia.xtest.techsupport;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Externalized messages.
 */
public final class Messages extends NLS {
  
  /** */
  public static String TechSupportService_CreatingPackageOnExit;
  /** */
  public static String TechSupportService_CreatedPackage;
  /** */
  public static String TechSupportService_ProblemCreatingItem;

  static {
    NLS.initMessages( Messages.class );
  }

  private Messages() {}

}
