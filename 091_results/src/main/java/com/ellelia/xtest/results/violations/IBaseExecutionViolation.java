package com.ellelia.xtest.results.violations;

/**
 * Common interface for violations of the Execution module.
 */
public interface IBaseExecutionViolation extends ILegacyViolation {
  
  /**
   * Returns violation type.
   */
  public String getViolationType();

}
