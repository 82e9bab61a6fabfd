package com.ellelia.xtest.common.ui.importers;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Localized texts of this package, filled into the static fields by name when the class loads.
 */
public final class Messages extends NLS {

  static {
    NLS.initMessages( Messages.class );
  }

  private Messages() {
  }

  public static String AUTHOR;
  public static String AUTO_IMPORT_CHECKBOX;
  public static String DTP_OPTIONS_CONTAINER_TITLE;
  public static String IMPORT_CONTAINER_TITLE;
  public static String IMPORT_SUPPRESSED;
  public static String INVALID_LIMIT_MSG;
  public static String LIMIT_FILTER;
  public static String NO_FILTERS_MESSAGE;
  public static String NO_PRIORITY_AVAILABLE;
  public static String NO_PRIORITY_SELECTED;
  public static String NO_SEVERITY_SELECTED;
  public static String PLATFORM_FILTER;
  public static String PRIORITY;
  public static String SEVERITY;
  public static String TIME_LIMIT_FILTER;
}
