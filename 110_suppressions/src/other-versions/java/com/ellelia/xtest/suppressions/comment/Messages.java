/*
 * Declares string fields for the begin, end and line suppression code markers, handed to
 * NLS.initMessages when the class loads.
 */
package com.ellelia.xtest.suppressions.comment;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {
  public static String SUPPRESSION_BEGIN_SYNTAX_CODE_MARKER;
  public static String SUPPRESSION_END_SYNTAX_CODE_MARKER;
  public static String LINE_SUPPRESSION_CODE_MARKER;

  static {
    NLS.initMessages( Messages.class );
  }

  private Messages() {
    // nothing
  }

}
