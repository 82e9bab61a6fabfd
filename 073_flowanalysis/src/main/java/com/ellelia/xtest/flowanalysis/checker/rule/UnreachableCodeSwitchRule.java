/*
 * Unreachable-code rule for switch statements: it supplies switch-specific messages and an option
 * that controls whether an implicit default branch that cannot be reached is reported.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public abstract class UnreachableCodeSwitchRule extends UnreachableCodeRule
{

  protected UnreachableCodeSwitchRule( String sAnalyzerId, IRuleDescription ruleDescription )
  {
    super( sAnalyzerId, ruleDescription );
  }

  @Override
  public String getDefaultPointMessage()
  {
    return Messages.UnreachableCodeSwitch_POINT;
  }

  @Override
  public String[] getErrorMessagePatterns()
  {
    return new String[] { Messages.UnreachableCodeSwitch_MESSAGE };
  }

  @Override
  protected ParameterizableMap getRuleParametersMap()
  {
    ParameterizableMap result = super.getRuleParametersMap();
    // Both the key and its default come from the constants below, so code elsewhere can look the
    // parameter up by the same public name.
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( this, result,
        IMPLICIT_UNREACHABLE_DEFAULT_KEY_NAME, IMPLICIT_UNREACHABLE_DEFAULT_BRANCH_DEFAULT_VALUE );
    return result;
  }

  /**
   * Public so that other code can read this parameter from the rule's parameter map.
   */
  public static final String IMPLICIT_UNREACHABLE_DEFAULT_KEY_NAME = "reportUnreachableImplicitDefault";
  protected static final Boolean IMPLICIT_UNREACHABLE_DEFAULT_BRANCH_DEFAULT_VALUE = Boolean.FALSE;

}
