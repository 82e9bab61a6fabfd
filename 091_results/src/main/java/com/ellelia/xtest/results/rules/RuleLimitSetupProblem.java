/*
 * Carries the limit-reached messages as a setup problem of type RuleLimit. getErrors returns them
 * as an array, or an empty array when the list is null.
 */
package com.ellelia.xtest.results.rules;

import com.ellelia.xtest.common.problems.AbstractSetupProblem;

import java.util.List;

public class RuleLimitSetupProblem extends AbstractSetupProblem {

  public RuleLimitSetupProblem( List<String> errorsList ) {
    super( _RULE_LIMIT_PROBLEM_TYPE, Messages.LIMIT_REACHED_SETUP_PROBLEM_TITLE,
      0 );
    _errorsList = errorsList;
  }

  @Override
  public String[] getErrors() {
    return _errorsList == null ? new String[0] : _errorsList.toArray( new String[_errorsList.size()] );
  }

  private final List<String> _errorsList;

  private static final String _RULE_LIMIT_PROBLEM_TYPE = "RuleLimit"; //$NON-NLS-1$
}
