package com.ellelia.xtest.results.internal.workflow;

/**
 * Composition of "weights" used to establish violation sorting order.
 * By weight precedence (high): category, test case for orig., sub-category, test case for qual., type, message.
 */
public interface IWorkflowConstants {
  /**
   * Each weight is ten times the next one, so a higher-precedence component outranks any single
   * step of the lower one (for example, 1 category step = 100000 is greater than 9 sub-category
   * steps = 9000).
   */
  public static final int W_CAT = 100000;
  public static final int W_TC_ORIG = 10000;
  public static final int W_SUB_CAT = 1000;
  public static final int W_TC_QUAL = 100;
  public static final int W_TYPE = 10;
  public static final int W_MESSAGE = 1;

  public static final boolean SHOW_SEVERITY = false; // debug
  public static final boolean SORT_BY_SEVERITY = false;

  public static final boolean RECOMMEND_RECENTLY_MODIFIED_FILES_FIRST = true;
}
