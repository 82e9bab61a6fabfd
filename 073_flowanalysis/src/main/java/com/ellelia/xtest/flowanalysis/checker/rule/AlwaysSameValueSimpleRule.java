/*
 * Defines a rule that reports conditions found to take the same value on every path, using the
 * unnecessary-condition messages, its own enforcer and the shared AlwaysSameValueRulePostProcessor
 * instance. getRuleParametersMap builds the parameter map once and caches it in _parametersMap.
 * createNewRuleData then reads violateOnConstantCondition from that cache to configure the per-run
 * data object. createNewRuleData dereferences _parametersMap directly, so getRuleParametersMap
 * must have run first on this instance.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.AlwaysSameValueRuleEnforcerData;
import com.ellelia.xtest.flowanalysis.rules.AlwaysSameValueRulePostProcessor;
import com.ellelia.xtest.flowanalysis.rules.AlwaysSameValueSimpleRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IRulePostProcessor;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcerData;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class AlwaysSameValueSimpleRule extends Rule {
  /**
   * Cached parameter map: null until the first getRuleParametersMap call, then reused for every
   * later call and by createNewRuleData.
   */
  private ParameterizableMap _parametersMap = null;

  public AlwaysSameValueSimpleRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.PATH_START_POINT;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.UNNECESSARY_CONDITION_POINT;
  }

  @Override
  public String[] getErrorMessagePatterns() {
    return new String[] { Messages.UNNECESSARY_CONDITION_MESSAGE,
                         Messages.UNNECESSARY_CONDITION_MESSAGE_CONSTANT };
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    return new AlwaysSameValueSimpleRuleEnforcer(params, this);
  }

  @Override
  public boolean usesViolationValidation() {
    return false;
  }

  @Override
  public IRulePostProcessor getRulePostProcessor() {
    return AlwaysSameValueRulePostProcessor.INSTANCE;
  }

  @Override
  public RuleEnforcerData<AlwaysSameValueRuleEnforcerData.Data> createNewRuleData() {
    // A missing parameter counts as false. A map holding violateOnConstantCondition=true yields
    // true; a map without the key yields false instead of unboxing null.
    boolean reportOnConstantConditions = _parametersMap.getBooleanValue("violateOnConstantCondition") != null ?
                                           _parametersMap.getBooleanValue("violateOnConstantCondition").booleanValue() :
                                           false;

    // The data object gets the same post-processor that getRulePostProcessor returns, so collected
    // data and post-processing stay paired.
    return new AlwaysSameValueRuleEnforcerData(getRulePostProcessor(), reportOnConstantConditions);
  }

  @Override
  public int getDecriptorOrdinalNumber() {
    return 1;
  }

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    // Returning the cache keeps the three test-config parameters below from being added to the map
    // more than once.
    if (_parametersMap != null) {
      return _parametersMap;
    }
    _parametersMap = super.getRuleParametersMap();

    // Three boolean parameters are copied in from the test configuration, but this class itself
    // reads only violateOnConstantCondition.
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap, "violateOnInnerConditions");
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap, "violateOnConstantCondition");
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap, "violateOnNoIf");

    return _parametersMap;
  }

}
