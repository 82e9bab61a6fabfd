/*
 * Declares message strings as public static fields with no values set in this code; the static
 * initializer registers the class with NLS.initMessages when the class is first used.
 */
package com.ellelia.xtest.scontrol.internal.starteam;

import com.ellelia.xtest.common.nls.NLS;

public final class Messages extends NLS {
  public static String MISSING_STARTEM_SDK_DIR;
  public static String INVALID_STARTEAM_SDK_DIR;
  public static String STARTEAM_NOT_AVAILABLE_MSG;
  public static String STARTEAM_INCOMPATIBLE_VERSION;
  public static String CANNOT_CONNECT_TO_SERVER_1;
  public static String CANNOT_CONNECT_TO_SERVER_2;
  public static String SELECT_SDK_INSTALL_DIR;
  public static String SELECT_STARTEAM_PATH;
  public static String STARTEAM_TREE_LABEL;
  public static String LOOKUP_LABEL;

  private Messages() {}

  static {
    NLS.initMessages(Messages.class);
  }
}
