package com.ellelia.xtest.results.api.issuetracking;

/**
 * Constants for <i>issue tracking tags</i>.
 */
public interface IIssueTrackingTagsConstants {

  /**
   * Tag for associations between violations and requirements
   */
  String REQ_ASSOCIATION_TAG = "req";
  /**
   * Tag {@code fr} for associations between violations and issue tracking items
   */
  String FR_ASSOCIATION_TAG = "fr";
  /**
   * Tag {@code pr} for associations between violations and issue tracking items
   */
  String PR_ASSOCIATION_TAG = "pr";
  /**
   * Tag for associations between violations and tasks
   */
  String TASK_ASSOCIATION_TAG = "task";
  /**
   * Tag for associations between violations and assets
   */
  String ASSET_ASSOCIATION_TAG = "asset";
  /**
   * Tag for associations between violations and tests
   */
  String TEST_ASSOCIATION_TAG = "test";

}
