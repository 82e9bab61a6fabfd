/*
 * Holds the localized suppression marker strings that the comment parser's constants copy; the
 * static initializer passes this class to NLS.initMessages.
 */
package com.ellelia.xtest.suppressions.comment;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  private Messages() {}

  static {
    NLS.initMessages( Messages.class );
  }

  public static String SUPPRESSION_BEGIN_SYNTAX_CODE_MARKER;
  public static String SUPPRESSION_END_SYNTAX_CODE_MARKER;
  public static String LINE_SUPPRESSION_CODE_MARKER;
  public static String NEXT_LINE_SUPPRESSION_CODE_MARKER;
}
