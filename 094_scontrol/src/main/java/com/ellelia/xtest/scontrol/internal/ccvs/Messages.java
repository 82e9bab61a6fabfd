/*
 * Fills the public static fields below with localized message strings through initMessages when
 * the class first loads; each field holds a connection-failure or timeout message.
 */
package com.ellelia.xtest.scontrol.internal.ccvs;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  static {
    initMessages( Messages.class );
  }

  private Messages() {
    /* do nothing */
  }

  public static String EXPLANATION_AUTHENTICATION_FAILED;
  public static String EXPLANATION_CONNECTION_REFUSED;
  public static String EXPLANATION_NO_ROUTE_TO_HOST;
  public static String COMMAND_TIMEOUT;
  public static String CONNECTION_ATTEMPT_TIMEOUT;
}
