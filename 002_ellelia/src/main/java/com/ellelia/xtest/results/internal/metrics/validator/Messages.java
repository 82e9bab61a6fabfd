package com.ellelia.xtest.results.internal.metrics.validator;

import com.ellelia.xtest.common.nls.NLS;

public final class Messages extends NLS {

  static {
    NLS.initMessages( Messages.class );
  }

  private Messages() {}

  public static String BIGGER_THAN_VIOLATION_MESSAGE;

  public static String LOWER_THAN_VIOLATION_MESSAGE;

  public static String INSIDE_VIOLATION_MESSAGE;

  public static String OUTSIDE_VIOLATION_MESSAGE;

}
