package com.ellelia.xtest.reports.publish.sources;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Defines message texts used throughout this package.
 */
public final class Messages extends NLS {

  static {
    initMessages( Messages.class );
  }

  private Messages() {
    // Prevent instantiation
  }

  //
  // MESSAGE FIELDS
  //

  public static String DTP_PUBLISH_SOURCES_NO_LICENCE;
  public static String EXCEPTIONS_DURING_PUBLISH;
  public static String NO_SOURCES_TO_PUBLISH_FOUND;
  public static String PUBLISHING_TIMEOUT;
  public static String SOURCES_NOT_PUBLISHED_BECAUSE_ALREADY;
  public static String SOURCES_NOT_PUBLISHED_BECAUSE_PROBLEMS;
  public static String SOURCES_PUBLISH_PROGRESS;
  public static String TOTAL_SOURCES_PUBLISHED;
  public static String UNREADABLE_SOURCE_FILES_TO_PUBLISH;
}
