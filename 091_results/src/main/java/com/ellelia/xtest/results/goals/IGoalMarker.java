package com.ellelia.xtest.results.goals;

import com.ellelia.xtest.results.api.IViolation;

/**
 * Provides the end-user with an opportunity to sequentially evaluate & mark some violation.
 */
public interface IGoalMarker {

  /**
   * Ask for marks of the given violation.<p>
   * Returns the marks determining the violation status: the array consists of IResultConsts#VIOLATION_STATUS_XXX status marks.
   * Nulls in returned array means that no marks were given. Empty array if empty marks.
   */
  int[] markUrgent( IViolation violation );

}
