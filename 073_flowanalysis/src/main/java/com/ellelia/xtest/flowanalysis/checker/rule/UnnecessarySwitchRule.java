/*
 * Composite rule for unnecessary switch statements. It supplies the messages, caches a parameter
 * map with the reportUnreachableImplicitDefault option from test configuration, and creates an
 * UnnecessarySwitchRuleEnforcer for each parameter set.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.CompositeRule;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.UnnecessarySwitchRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class UnnecessarySwitchRule extends CompositeRule {

  /**
   * Null until the first getRuleParametersMap call fills it, then reused on every later call.
   */
  private ParameterizableMap _parametersMap = null;

  /**
   * Key of the boolean option controlling reports on an unreachable implicit default branch.
   */
  public static final String VIOLATE_ON_UNREACHABLE_IMPLICIT_DEFAULT = "reportUnreachableImplicitDefault"; //$NON-NLS-1$

  public UnnecessarySwitchRule( String sAnalyzerId, IRuleDescription ruleDescription )
  {
    super( sAnalyzerId, ruleDescription );
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.PATH_START_POINT;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.UNNECESSARY_SWITCH_POINT;
  }

  @Override
  public String[] getErrorMessagePatterns() {
    return new String[]{ Messages.UNNECESSARY_SWITCH_MESSAGE };
  }

  @Override
  protected ParameterizableMap getRuleParametersMap()
  {
    if( _parametersMap != null ) {
      return _parametersMap;
    }

    // Test configuration is read only once, when the cache is first filled.
    _parametersMap = super.getRuleParametersMap();
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( this, _parametersMap, VIOLATE_ON_UNREACHABLE_IMPLICIT_DEFAULT );

    return _parametersMap;
  }

  /**
   * Reads the cached map directly, so getRuleParametersMap must have run before this call; until
   * then the field is null.
   */
  public boolean shouldViolateOnUnreachableImplicitDefault()
  {
    return _parametersMap.getBooleanValue( VIOLATE_ON_UNREACHABLE_IMPLICIT_DEFAULT );
  }

  @Override
  public IRuleEnforcer getEnforcer( ParameterizableMap params )
  {
    // Hands this rule to the enforcer along with the parameters.
    return new UnnecessarySwitchRuleEnforcer( params, this );
  }
}
