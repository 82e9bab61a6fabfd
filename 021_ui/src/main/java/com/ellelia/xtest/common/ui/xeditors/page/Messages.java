/*
 * Holds the title and message format that the preference-saving problem dialog shows, as static
 * string fields.
 */
package com.ellelia.xtest.common.ui.xeditors.page;

import com.ellelia.xtest.common.nls.NLS;

public final class Messages extends NLS
{
  public static String SAVING_PREFERENCES_PROBLEM_TITLE;
  public static String SAVING_PREFERENCES_PROBLEM_MESSAGE_FORMAT;


  static {
    // Runs once, when this class is first loaded.
    NLS.initMessages( Messages.class );
  }

  //++++++++++++++++++++++++++++++++++++++++++++++++++++++++

  /**
   * Prohibits instantiation.
   */
  private Messages() {
    super();
  }
}
