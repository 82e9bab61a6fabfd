/*
 * Describes a rule whose enforcer is GetPermissionsRuleEnforcer. Its cause, point and message
 * texts reuse the path-start, superclass-point and superclass-not-called message constants, and
 * violation validation is switched off.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.GetPermissionsRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class GetPermissionsRule extends Rule {

  public GetPermissionsRule( final String sAnalyzerId,
    final IRuleDescription ruleDescription )
  {
    super( sAnalyzerId, ruleDescription );
  }

  /**
   * @see Rule#getDefaultCauseMessage()
   */
  @Override
  public String getDefaultCauseMessage()
  {

      return Messages.PATH_START_POINT;
  }

  /**
   * @see Rule#getDefaultPointMessage()
   */
  @Override
  public String getDefaultPointMessage()
  {

    return Messages.Superclas_POINT;
  }

  /**
   * @see Rule#getErrorMessagePatterns()
   */
  @Override
  public String[] getErrorMessagePatterns()
  {

    return new String[] { Messages.SuperclassNotCalled_MESSAGE };
  }

  /**
   * Returns an instance of the rule implementation class.
   *
   * @param parametersMap
   * @return An instance of the enforcer class.
   */
  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap parametersMap )
  {

    // Each call builds a new enforcer that uses the given parameters and has this rule as its
    // descriptor.
    return new GetPermissionsRuleEnforcer( parametersMap, this );
  }

    @Override
    public boolean usesViolationValidation(){

        return false;
    }

}
