package com.ellelia.xtest.authorship.internal.authors;

import com.ellelia.xtest.common.nls.NLS;

/**
 * NLS messages.
 */
final class Messages extends NLS {



  /**
   * Preferences name.
   * 
   * @see com.ellelia.xtest.authorship.internal.authors.AuthorsPreferences#getDisplayName()
   */
  public static String AuthorsPreferences_Name;



  // Static stuff

  static {
    // Fills the static message fields from the NLS bundle when the class loads.
    NLS.initMessages( Messages.class );
  }



  /**
   * No reason to instantiate.
   */
  private Messages() {
  }
}
