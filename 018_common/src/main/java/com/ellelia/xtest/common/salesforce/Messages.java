package com.ellelia.xtest.common.salesforce;

import com.ellelia.xtest.common.nls.NLS;

/**
 * The field names are keys for localized texts.
 */
final class Messages
  extends NLS
{
  public static String SalesforceNonceErrorToken;

  static
  {
    initMessages( Messages.class );
  }

  private Messages()
  {
    // static fields only
  }
}
