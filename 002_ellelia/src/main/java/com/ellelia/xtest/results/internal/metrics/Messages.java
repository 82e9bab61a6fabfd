package com.ellelia.xtest.results.internal.metrics;

import com.ellelia.xtest.common.nls.NLS;

public final class Messages extends NLS {

  static {
    NLS.initMessages( Messages.class );
  }

  private Messages() {}

  public static String METRICS_PROCESSOR_NAME;

}
