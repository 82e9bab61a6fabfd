/*
 * Declares localized message strings that the NLS initMessages call fills when the class loads,
 * for use across this package.
 */
package com.ellelia.xtest.common.httpclient;

import com.ellelia.xtest.common.nls.NLS;

public final class Messages extends NLS {

 public static String ACCESS_TOKEN_UNAVAILABLE;
 public static String INVALID_TOKEN;
 public static String UNEXPECTED_TOKEN;
 public static String DTP_EXPECTS_TOKEN;

  static {
    initMessages( Messages.class );
  }

  private Messages(){}
}
