package com.ellelia.xtest.results.api.suppressions;

import com.ellelia.xtest.results.api.IViolation;

/**
 * Generic response that informs about status of a bulk suppress/unsupress operation
 * for a collection of violations.
 */
public interface ISuppressionResult {

  /**
   * Return true is the operation was performed for the given violation.
   * 
   * @param  violation the violation to check
   * @return true if operation was performed on provided violation
   */
  public boolean isAffected( IViolation violation );

  /**
   * Return an operator visible message describing success or an error reason.
   * 
   * @return message about operation status.
   */
  public String getErrorMessage();
}
