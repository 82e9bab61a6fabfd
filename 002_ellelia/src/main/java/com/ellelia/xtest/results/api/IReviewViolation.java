package com.ellelia.xtest.results.api;

/**
 * A finding of a code review.
 */
public interface IReviewViolation extends IViolation {

  /**
   * Returns the id of the finding.
   */
  public int getId();

  /**
   * Returns the author of the finding.
   */
  public String getAuthor();

  /**
   * Returns the review of the finding.
   */
  public BuildReviewInfo getBuildReviewInfo();

  /**
   * Returns the status of the finding.
   */
  public String getStatus();

  /**
   * Returns the history of the finding.
   */
  public ReviewActivity[] getActivities();

}
