/*
 * A setup problem of type "Coverage" that CoverageProcessor reports when handing coverage results
 * on fails.
 */
package com.ellelia.xtest.results.coverage;

import com.ellelia.xtest.common.problems.AbstractSetupProblem;

public class CoverageSetupProblem extends AbstractSetupProblem {

  private static final String _COVERAGE_PROBLEM_TYPE = "Coverage"; //NON-NLS-1$
  
  public CoverageSetupProblem() {
    super( _COVERAGE_PROBLEM_TYPE, Messages.ERROR_DURING_COLLECTING_COVERAGE, 2 );
  }

  @Override
  public String[] getErrors() {
    // Always returns an empty array, so no detail lines go with the problem.
    return new String[0];
  }
  
}
