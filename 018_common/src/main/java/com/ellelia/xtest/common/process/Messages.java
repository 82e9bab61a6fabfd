/*
 * Localized message strings for process handling; the static initializer passes this class to
 * NLS.initMessages to populate the public static fields.
 */
package com.ellelia.xtest.common.process;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Localized messages for com.ellelia.xtest.common.process
 */
final class Messages extends NLS {

  public static String MSG_PROCESS_KILLED;
  public static String MSG_EMPTY_CMDLINE;
  public static String MSG_CANNOT_START;
  public static String MSG_PROCESS_EXITED;
  public static String MSG_COMMAND;

  static {
    NLS.initMessages( Messages.class );
  }

  private Messages( ) {
    // empty
  }
  
}
