package com.ellelia.jtest.standards.rules.framework;

import com.ellelia.xtest.common.problems.AbstractSetupProblem;

/**
 * Setup problem of a single rule which cannot run, with the errors found for it.
 */
public class RuleSingleSetupProblem extends AbstractSetupProblem {

  private static final String _PROBLEM_TYPE = "Rule"; //$NON-NLS-1$

  private final String[] _asErrors;

  /**
   * @param sMessage the problem message
   * @param asErrors the errors of the rule
   */
  public RuleSingleSetupProblem( String sMessage, String[] asErrors ) {
    super( _PROBLEM_TYPE, sMessage, 1 );
    // The errors are copied in here and copied out again in getErrors, so callers cannot change
    // the stored errors. Null becomes an empty array, so getErrors never returns null.
    _asErrors = asErrors != null ? asErrors.clone() : new String[0];
  }

  @Override
  public String[] getErrors() {
    return _asErrors.clone();
  }
}
