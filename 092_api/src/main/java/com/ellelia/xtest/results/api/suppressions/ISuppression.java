package com.ellelia.xtest.results.api.suppressions;

import com.ellelia.xtest.results.api.IViolationEvent;

/**
 * Violation suppression event.
 */
public interface ISuppression extends IViolationEvent {

  public static final String COMMENT_SUPPRESSION_TYPE = "comment";

  /**
   * @deprecated DTP violation suppression type is deprecated.
   */
  @Deprecated
  public static final String DTP_SUPPRESSION_TYPE = "dtp";

  /**
   * Distinct from COMMENT_SUPPRESSION_TYPE; getType may return either, so comparisons must use the
   * exact string.
   */
  public static final String IN_FILE_SUPPRESSION_TYPE = "in-file";
  /**
   * A server-side type kept separate from the deprecated DTP_SUPPRESSION_TYPE value.
   */
  public static final String DTP_SERVER_SUPPRESSION_TYPE = "dtp-server";
  /**
   * Returned when the suppression source cannot be determined.
   */
  public static final String UNKNOWN_SUPPRESSION_TYPE = "unknown";

  /**
   * In-file suppression path attribute.
   */
  public static final String SUPPRESSION_PATH_ATTRIBUTE = "In-File-Suppression-Path";

  /**
   * @return the violation suppression type, e.g. in-file
   */
  public String getType();
}
