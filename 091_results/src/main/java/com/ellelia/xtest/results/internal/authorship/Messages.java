package com.ellelia.xtest.results.internal.authorship;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Messages class containing utilities for translated text messages.
 */
public final class Messages extends NLS {

  static {
    // Fills the public static fields below with translated text when the class is first loaded, so
    // each field name must match its message key.
    NLS.initMessages( Messages.class );
  }

  private Messages(){}

  //**************************************************************************
  //Message keys and helper methods
  //**************************************************************************

  public static String AUTHORSHIP_NOT_AVAILABLE;
  /**
   * Returned as the display name of AuthorshipProcessor.
   */
  public static String AUTHORSHIP_PROCESSOR_NAME;
  public static String REASSIGN_PROCESSOR_FORMAT_IN_PROGRESS;
  public static String LOCATIONS_AUTHORSHIP_PROCESSOR_NAME;

}
