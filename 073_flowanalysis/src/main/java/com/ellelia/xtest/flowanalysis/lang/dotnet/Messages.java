/*
 * Message strings for this package, filled in from external resources when the class loads.
 */
package com.ellelia.xtest.flowanalysis.lang.dotnet;

import com.ellelia.xtest.flowanalysis.common.nls.ExternalNLS;

public final class Messages extends ExternalNLS {

  public static String NullReference_DEFAULT_INIT_MESSAGE;

  static {
    ExternalNLS.initExternalMessages( Messages.class );
  }

  private Messages() {}

}
