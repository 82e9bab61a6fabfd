/*
 * Holds localized strings as static fields that initMessages fills when the class loads;
 * DesktopAnalyzer_NOT_LICENSED is formatted with the analyzer name.
 */
package com.ellelia.xtest.cpp.integration.desktop.ut.analyzer;

import com.ellelia.xtest.cpp.util.nls.NLS;

/**
 * NLS messages for {@link Messages} objects.
 */
public final class Messages extends NLS {

  static {
    initMessages( Messages.class );
  }

  private Messages() {}

  public static String DesktopAnalyzer_NAME;
  public static String DesktopAnalyzer_START;
  public static String DesktopAnalyzer_DONE;
  public static String DesktopAnalyzer_NOT_LICENSED;
}
