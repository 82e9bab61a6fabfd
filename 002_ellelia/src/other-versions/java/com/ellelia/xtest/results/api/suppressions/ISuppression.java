package com.ellelia.xtest.results.api.suppressions;

import com.ellelia.xtest.results.api.IViolationEvent;

/**
 * Violation suppression interface.
 * 
 */
public interface ISuppression extends IViolationEvent {

  /**
   * Shared suppression type.
   */
  public static final String SHARED_SUPPRESSION_TYPE = "shared";
  
  /**
   * Comment suppression type.
   */
  public static final String COMMENT_SUPPRESSION_TYPE = "comment";

  /**
   * DTP suppression type.
   * 
   * @deprecated Use {@link #DTP_SERVER_SUPPRESSION_TYPE} instead.
   */
  @Deprecated
  public static final String DTP_SUPPRESSION_TYPE = "dtp";

  /**
   * DTP storage suppression type.
   */
  public static final String DTP_SERVER_SUPPRESSION_TYPE = "dtp-server";

  /**
   * Local suppression type.
   */
  public static final String LOCAL_SUPPRESSION_TYPE = "local";
  
  /**
   * Returns the type of this suppression.
   * 
   * @return The suppression type.
   */
  public String getType();

}
