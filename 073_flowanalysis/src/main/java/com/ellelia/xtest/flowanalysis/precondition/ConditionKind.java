package com.ellelia.xtest.flowanalysis.precondition;

/**
 * Represents kind of the condition.
 */
public enum ConditionKind {
  /**
   * Represents standard condition  - no special condition
   */
  NORMAL(1),
  /**
   * Represents condition built on the basis of analysis of de-referenced variables.
   */
  DEREFERENCE_NONNULL(2),
  /**
   * Represents condition built on the basis of analysis of externally used methods (public, protected, interface methods).
   */
  EXTERNAL_USE_NONNULL(3);

  /**
   * Lower rank means a stronger kind: the reducer drops a condition when an otherwise equal one
   * has a smaller rank, so NORMAL (1) wins over both nonnull kinds.
   */
  private final int _rank;

  private ConditionKind(int rank) {
    _rank = rank;
  }

  /**
   * Returns "built-in" rank of kind of the condition.
   */
  public int getRank() {
    return _rank;
  }
}
