package com.ellelia.xtest.common.ui.chooser;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Interface for common NLS message localization.
 */
public final class Messages extends NLS {

  
  // Public Interface
  
  public static String USE_AS_WILDCARD;

  public static String PROJECT_FILTER_LABEL;


  // Setup
  
  private Messages() { 
    // Nothing to initialize.
  }

  static {
    // Fills the public static message fields above; they stay null until this class is loaded.
    initMessages(Messages.class);
  }
}
