/*
 * Wires the always-same-value condition check into the rule framework. Its parameter map adds
 * three boolean options and is cached in a field. createNewRuleData reads the constant-condition
 * option from that cached map to build per-run data, and the enforcer and post-processor come from
 * the always-same-value rule classes.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.AlwaysSameValueFullFlowRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.AlwaysSameValueRuleEnforcerData;
import com.ellelia.xtest.flowanalysis.rules.AlwaysSameValueRulePostProcessor;
import com.ellelia.xtest.flowanalysis.rules.CompositeRule;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IRulePostProcessor;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcerData;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

/**
 * Always same value condition rule.
 */
public class AlwaysSameValueFullFlowRule extends CompositeRule {
  
  /**
   * Written only by getRuleParametersMap and read by createNewRuleData, so the map must be built
   * before rule data is created.
   */
  private ParameterizableMap _parametersMap = null;
  
  public AlwaysSameValueFullFlowRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
    super( sAnalyzerId, ruleDescription );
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
    return new String[] { 
        Messages.UNNECESSARY_CONDITION_MESSAGE,
        Messages.UNNECESSARY_CONDITION_MESSAGE_CONSTANT };
  }

  @Override
  public IRuleEnforcer getEnforcer( ParameterizableMap params ) {
    return new AlwaysSameValueFullFlowRuleEnforcer( params, this );
  }
  
  @Override
  public IRulePostProcessor getRulePostProcessor() {
    return AlwaysSameValueRulePostProcessor.INSTANCE;
  }
  
  @Override
  public RuleEnforcerData<AlwaysSameValueRuleEnforcerData.Data> createNewRuleData(){
    // A missing option reads as null and falls back to false, so only an explicit true turns on
    // reporting of constant conditions.
    boolean reportOnConstantConditions = _parametersMap.getBooleanValue( 
        "violateOnConstantCondition" ) != null ? 
            _parametersMap.getBooleanValue(
                "violateOnConstantCondition" ) : false;
    // Passes the same post-processor instance that getRulePostProcessor returns.
    return new AlwaysSameValueRuleEnforcerData( getRulePostProcessor(), reportOnConstantConditions );
  }
  
  @Override
  protected ParameterizableMap getRuleParametersMap() {
    if( _parametersMap != null ) {
      return _parametersMap;
    } 
    _parametersMap = super.getRuleParametersMap();
    // Of the three flags added here, only violateOnConstantCondition is read in this class.
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( this, _parametersMap, "violateOnInnerConditions" );
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( this, _parametersMap, "violateOnConstantCondition" );
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( this, _parametersMap, "violateOnNoIf" );
    return _parametersMap;
  }
}
