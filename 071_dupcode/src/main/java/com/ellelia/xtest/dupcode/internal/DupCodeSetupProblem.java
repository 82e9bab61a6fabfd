/*
 * Reports a duplicate-code setup problem under one fixed type name, holding a message, detail
 * error strings and a severity, which is 1 unless the third constructor sets it.
 */
package com.ellelia.xtest.dupcode.internal;

import com.ellelia.xtest.common.problems.AbstractSetupProblem;

public class DupCodeSetupProblem extends AbstractSetupProblem {

  private static final String SETUP_PROBLEM_TYPE = "DupCodeSetupProblem"; //$NON-NLS-1$

  private final String[] _asErrors;

  public DupCodeSetupProblem( String sErrorMessage ) {
    super( SETUP_PROBLEM_TYPE, sErrorMessage, 1 );
    _asErrors = new String[0];
  }

  public DupCodeSetupProblem( String sErrorMessage, String[] asErrors ) {
    super( SETUP_PROBLEM_TYPE, sErrorMessage, 1 );
    // Stored as passed, so null here makes getErrors return null.
    _asErrors = asErrors;
  }

  public DupCodeSetupProblem( String sErrorMessage, String[] asErrors, int severity ) {
    super( SETUP_PROBLEM_TYPE, sErrorMessage, severity );
    _asErrors = asErrors;
  }

  public String[] getErrors(){
    return _asErrors;
  }
}
