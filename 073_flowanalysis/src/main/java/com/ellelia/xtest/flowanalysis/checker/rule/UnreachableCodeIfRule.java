/*
 * Unreachable-code rule for conditions: it supplies condition-specific point and message texts and
 * adds a named-constant reporting option.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public abstract class UnreachableCodeIfRule extends UnreachableCodeRule
{

  protected UnreachableCodeIfRule( String sAnalyzerId, IRuleDescription ruleDescription )
  {
    super( sAnalyzerId, ruleDescription );
  }

  @Override
  public String getDefaultPointMessage()
  {
    return Messages.UnreachableCodeCondition_POINT;
  }

  @Override
  public String[] getErrorMessagePatterns()
  {
    return new String[]{ Messages.UnreachableCodeCondition_MESSAGE };
  }

  @Override
  protected ParameterizableMap getRuleParametersMap()
  {
    ParameterizableMap result = super.getRuleParametersMap();
    // Adds a "reportNamedConstantViolations" boolean from the test configuration, false by
    // default, to the inherited parameters.
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( this, result,
        "reportNamedConstantViolations", false );
    return result;
  }

}
