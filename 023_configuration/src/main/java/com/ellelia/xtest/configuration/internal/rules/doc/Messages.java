/*
 * The static initializer hands this class to NLS.initMessages so the public String fields receive
 * their localized texts; the documentation writer in this package uses them for its index title
 * and console warnings.
 */
package com.ellelia.xtest.configuration.internal.rules.doc;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Localized messages imported from Messages.properties.
 */
@SuppressWarnings("all")
final class Messages extends NLS
{
  private Messages()
  {
    // prevent instantiation
  }

  static
  {
    // initialize resource bundle
    NLS.initMessages( Messages.class );
  }

  public static String RULES_DOCUMENTATION_TITLE;
  public static String INVALID_DOCUMENTATION_LOCATION;
  public static String INVALID_DOC_LOCATION_PERMISSIONS;
  public static String CANNOT_CHECK_DOC_LOC_PERMISSIONS;

}
