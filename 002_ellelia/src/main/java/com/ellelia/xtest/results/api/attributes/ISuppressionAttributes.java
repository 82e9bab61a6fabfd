package com.ellelia.xtest.results.api.attributes;

/**
 * Provides information about violation suppressions.
 * 
 */
public interface ISuppressionAttributes extends IResultAttributes {

  /** The suppression type attribute. */
  public static final String SUPPRESSION_TYPE_ATTR       = "suppr.type";
  /** The suppression reason attribute. */
  public static final String SUPPRESSION_REASON_ATTR     = "suppr.reason";
  /** The suppression author attribute. */
  public static final String SUPPRESSION_AUTHOR_ATTR     = "suppr.author";
  /** The suppression date attribute. */
  public static final String SUPPRESSION_DATE_ATTR       = "suppr.date";
  /** The suppression server side attribute. */
  public static final String SUPPRESSION_SERVER_SIDE_ATTR = "suppr.serverSide";
  /** A constant denoting an unknown suppression type reason. */
  public static final String UNKNOWN_SUPPRESSION_TYPE    = "unknown";

  /** The suppression post processor id. */
  static final String        POST_PROCESSOR_ID           = "SuppressionsProcessor";

  /**
   * Determines if a violation has been suppressed.
   * 
   * @return <code>true</code> if the violation has been suppressed. <code>false</code> if the
   *         violation has not been suppressed.
   */
  public boolean isSuppressed();

  /**
   * Returns the reason for the suppression, or <code>null</code> if it can't be determined.
   * 
   * @return The reason for the suppression, or <code>null</code> if it can't be determined.
   */
  public String getReason();

  /**
   * Returns the type of suppression, or {@link #UNKNOWN_SUPPRESSION_TYPE} if it can't be
   * determined. Values returned by this method should be the same as the corresponding values in the
   * rule configuration.
   * 
   * @return The type of suppression, or {@link #UNKNOWN_SUPPRESSION_TYPE} if it can't be
   *         determined.
   */
  public String getType();

  /**
   * Returns a human readable name of an author who created suppression.
   * 
   * @return An author name.
   */
  public String getAuthor();

  /**
   * Returns a date of the suppression creation.
   * 
   * @return number of ms since January 1, 1970 or -1 if not specified.
   */
  public long getCreationTime();
}
