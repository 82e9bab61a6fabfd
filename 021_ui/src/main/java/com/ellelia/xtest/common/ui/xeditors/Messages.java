/*
 * Static message strings for this package, registered with NLS when the class loads.
 */
package com.ellelia.xtest.common.ui.xeditors;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  private Messages() {}
  
  static {
    NLS.initMessages(Messages.class);
  }
  
  /**
   * NumberRangeValidator returns this as its error when the data is not a String.
   */
  public static String CANNOT_PARSE_ERR_MSG;

}//End: class
