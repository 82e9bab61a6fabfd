/*
 * Holds localized hint texts for native-library failures; the static initializer fills the public
 * fields through NLS.initMessages when the class loads.
 */
package com.ellelia.xtest.cpp.util.natives;

import com.ellelia.xtest.cpp.util.nls.NLS;

public class Messages extends NLS {
  static {
    NLS.initMessages( Messages.class );
  }
  private Messages() {
  }

  public static String NativeCodeException_HINT_CHECK_CORRECT_JRE;
  public static String NativeCodeException_HINT_CHECK_JRE_ARCH;
  public static String NativeCodeException_HINT_CURRENT_JRE;
}
