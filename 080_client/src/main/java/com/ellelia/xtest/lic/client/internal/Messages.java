/*
 * Holds externalized message strings as public static fields, which initMessages fills in the
 * static initializer when the class is first loaded.
 */
package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Externalized strings.
 */
public final class Messages extends NLS
{
  public static String NO_NETWORK_TOKEN_COUNTER; 
  public static String NO_NETWORK_SCM_INFORMATION;
  public static String CLIENT_TYPE_NOT_SUPPORTED;
  public static String MISSING_CONTROLLER_INFO;
  public static String INVALID_JSON_PARAMETER;

  private Messages()
  {
   // prevents instantiation
  }

  static 
  {
    initMessages( Messages.class);
  }

}
