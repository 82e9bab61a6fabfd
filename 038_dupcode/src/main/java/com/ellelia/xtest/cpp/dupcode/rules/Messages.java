package com.ellelia.xtest.cpp.dupcode.rules;

import com.ellelia.xtest.cpp.util.nls.NLS;

public class Messages extends NLS {

  public static String DUPC_VIOLATION_MESSAGE;
  public static String DUPC_CHILD_VIOLATION_MESSAGE;
  public static String DUPI_VIOLATION_MESSAGE;
  public static String DUPI_CHILD_VIOLATION_MESSAGE;
  public static String DUPM_VIOLATION_MESSAGE;
  public static String DUPM_CHILD_VIOLATION_MESSAGE;
  public static String DUPS_VIOLATION_MESSAGE;
  public static String DUPS_CHILD_VIOLATION_MESSAGE;

  private Messages() {}

  static {
    NLS.initMessages( Messages.class );
  }
}
