package com.ellelia.xtest.results.snapshot;

import com.ellelia.xtest.results.api.IRuleViolation;

/**
 * The violations of the reference report that a goal delta is calculated against.
 */
public interface IGoalReferenceReport {

  /**
   * @return <code>true</code> when the violation was already reported in the reference report
   */
  public boolean contains( IRuleViolation violation );

}
