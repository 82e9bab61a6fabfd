/*
 * Holds externalized message texts for this package. The static block fills
 * BAD_FREE_FUNCTION_RULE_MESSAGE through initExternalMessages when the class loads.
 */
package com.ellelia.xtest.flowanalysis.lang.cpp.rules;

import com.ellelia.xtest.flowanalysis.common.nls.ExternalNLS;

@SuppressWarnings("nls")
public final class Messages extends ExternalNLS {

  private Messages() {}

  public static String BAD_FREE_FUNCTION_RULE_MESSAGE;
  static {
    initExternalMessages( Messages.class );
  }

}
