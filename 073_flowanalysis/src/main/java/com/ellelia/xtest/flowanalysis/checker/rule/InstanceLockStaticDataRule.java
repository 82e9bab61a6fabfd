/*
 * Multithreading rule whose enforcer is InstanceLockStaticDataRuleEnforcer, built with new
 * MultithreadingRuleParameters. The inherited parameter map is extended with the excludedTypes
 * list from the test configuration; this happens on the first request, and the result is cached
 * and returned from then on.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.forward.InstanceLockStaticDataRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class InstanceLockStaticDataRule
  extends AbstractMultithreadingCompositeRule {


  /**
   * Null until the first getRuleParametersMap call, then holds the extended map for the life of
   * this rule.
   */
  private ParameterizableMap _parametersMap = null;


  /**
   * Key under which the list of excluded types is placed in the rule parameters map.
   */
  public static final String EXCLUDED_TYPES = "excludedTypes"; //$NON-NLS-1$


  /**
   * @param sAnalyzerId
   * @param ruleDescription
   */
  public InstanceLockStaticDataRule ( String                  sAnalyzerId,
                                      IRuleDescription  ruleDescription) {
    super ( sAnalyzerId, ruleDescription );
  }


  /**
   * @see Rule#getEnforcer(ParameterizableMap)
   */
  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap parametersMap) {
    return new InstanceLockStaticDataRuleEnforcer( new MultithreadingRuleParameters(), parametersMap, this );
  }

  /**
   * @see Rule#getErrorMessagePatterns()
   */
  @Override
  public String[] getErrorMessagePatterns() {
    return new String[] { Messages.INSTANCELOCK_MESSAGE };
  }

  /**
   * @see Rule#getDefaultCauseMessage()
   */
  @Override
  public String getDefaultCauseMessage() {
    return Messages.INSTANCELOCK_CAUSE;
  }

  /**
   * @see Rule#getDefaultPointMessage()
   */
  @Override
  public String getDefaultPointMessage() {
    return Messages.INSTANCELOCK_POINT;
  }

  /**
   * @see Rule#getRuleParametersMap()
   */
  @Override
  protected ParameterizableMap getRuleParametersMap() {
    // Returning the cached map means the excludedTypes list is read from the test configuration
    // only once.
    if ( _parametersMap != null ) {
      return _parametersMap;
    }
    _parametersMap = super.getRuleParametersMap();

    // Adds the excludedTypes list under EXCLUDED_TYPES to the map just taken from super, before it
    // is cached.
    RuleTestConfigParamsReader.addListParamFromTestConfig( this,
                                                           _parametersMap,
                                                           EXCLUDED_TYPES,
                                                           true);

    return _parametersMap;
  }
}
