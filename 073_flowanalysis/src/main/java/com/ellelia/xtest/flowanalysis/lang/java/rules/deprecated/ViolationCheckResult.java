/*
 * Holds the outcome of a violation check: either a bare status, or a violation together with the
 * VIOLATION status.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;

public final class ViolationCheckResult {
  private IViolationsChecker.Status _status = null;
  private IViolation _violation = null;
  
  public ViolationCheckResult( IViolationsChecker.Status status ) {
    _status = status;
  }
  
  /**
   * Chains to the status constructor, so a result built from a violation always reports VIOLATION.
   */
  public ViolationCheckResult( IViolation violation ) {
    this( IViolationsChecker.Status.VIOLATION );
    _violation = violation;
  }
  
  public IViolationsChecker.Status getStatus() {
    return _status;
  }
  
  /**
   * Null unless the violation constructor was used.
   */
  public IViolation getViolation() {
    return _violation;
  }
}
