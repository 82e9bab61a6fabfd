package com.ellelia.xtest.configuration.internal;

import com.ellelia.xtest.common.nls.NLS;

/**
 * NLS support
 */
final class Messages extends NLS{
  static{
    // Initializes the static message fields when the class loads.
    initMessages(Messages.class);
  }

  private Messages(){
    // disabled default constructor
  }

  // nls: configuration
  public static String EMPTY_CONFIGURATION_NAME;
}
