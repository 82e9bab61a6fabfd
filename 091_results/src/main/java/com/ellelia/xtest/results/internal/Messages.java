package com.ellelia.xtest.results.internal;

import com.ellelia.xtest.common.nls.NLS;

public final class Messages extends NLS {

  static {
    NLS.initMessages( Messages.class );
  }

  private Messages() {}

  public static String IS_DISABLED_NO_LICENSE;

}
