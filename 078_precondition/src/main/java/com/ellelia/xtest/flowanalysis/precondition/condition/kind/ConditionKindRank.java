package com.ellelia.xtest.flowanalysis.precondition.condition.kind;

/**
 * Ranks run from 1 to 3. A higher number is a higher rank.
 */
public class ConditionKindRank {

  public static final int NORMAL = 1;

  public static final int DEREFERENCE_NONNULL = 2;

  /*
   * Highest rank, used by ExternalUseNonNull conditions.
   */
  public static final int EXTERNAL_USE_NON_NULL = 3;
}
