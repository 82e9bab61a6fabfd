package com.ellelia.jtest.controller.internal.configuration;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Externalized strings.
 */
public final class Messages extends NLS
{
  public static String SETTINGS_FILE_NOT_FOUND;
  public static String SETTINGS_FILE_NOT_READ;
  public static String WRONG_PROPERTY;
  public static String CONFIGURATION_NOT_FOUND;

  private Messages()
  {
  }

  static
  {
    initMessages( Messages.class );
  }
}
