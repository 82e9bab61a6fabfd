/*
 * Adds, to a session goal marker, a lookup of global acceptance levels per violation.
 */
package com.ellelia.xtest.results.internal.goals;

import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.goals.ISessionGoalMarker;

public interface IGlobalGoalMarker extends ISessionGoalMarker {
  public int[] getGlobalAcceptanceLevels( IViolation violation );
}
