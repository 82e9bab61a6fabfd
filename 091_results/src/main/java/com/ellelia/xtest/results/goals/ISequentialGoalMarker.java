package com.ellelia.xtest.results.goals;

import com.ellelia.xtest.results.api.IViolation;

/**
 * Provides the end-user with an opportunity to evaluate & mark many violations at the same time.
 */
public interface ISequentialGoalMarker {

  /**
   * Ask for the urgency mark of the given violation.
   */
  public int chooseUrgent( IViolation violation );

}
