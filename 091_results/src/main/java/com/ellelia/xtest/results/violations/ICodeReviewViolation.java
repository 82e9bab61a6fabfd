package com.ellelia.xtest.results.violations;

/**
 * Extends INonStorableViolation. getOwnerId maps it to the code review owner id.
 */
public interface ICodeReviewViolation extends INonStorableViolation, ILegacyViolation {
  /**
   * {@link String} identifier for this type of {@link IResult}s.
   */
  public static final String RESULT_ID = "ICodeReviewViolation";
  
  /**
   * Returns true if this is a live result and not a historical one.
   */
  public boolean isActive();
}
