/*
 * Base for sensitive-data rules that run on the tainted-data enforcer. The enforcer is a
 * TaintedDataRuleEnforcer built from the cached matchers bundle, and messages come from the
 * sensitive-data set. The parameter map adds dangerous and validating method lists after the
 * subclass's default security parameters.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.security.TaintedDataRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.security.Messages;

public abstract class AbstractSensitiveDataRule extends AbstractSecurityRule {

  protected AbstractSensitiveDataRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
    super( sAnalyzerId, ruleDescription );
  }

  @Override
  public IRuleEnforcer getEnforcer( ParameterizableMap params ) {
    return new TaintedDataRuleEnforcer( getMatchersBundle( params ), params, this );
  }
  
  @Override
  public String getDefaultPointMessage() {
    return Messages.SensitiveData_USAGE;
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.SensitiveData_SOURCE;
  }
  
  @Override
  public String getTrackedVariablesMessage() {
    return Messages.SensitiveData_VALUE;
  }
  
  @Override
  public String[] getErrorMessagePatterns() {
    // The legacy switch is looked up by rule ID on each call, so a change to the global property
    // changes the returned pattern without rebuilding the rule.
    if( FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled( getRuleDescription().getRuleId() ) ) {
      return new String[]{ Messages.SensitiveData_LEAKAGE_OF_VIA };
    } else {
      return new String[]{ Messages.SensitiveDataRule_MessagePattern };
    }
  }
  
  @Override
  protected ParameterizableMap getRuleParametersMap() {
    // super first builds Rule's map and then runs setDefaultSecurityParameters, so the two lists
    // below are added after the subclass defaults. This map is rebuilt on each call, not cached.
    ParameterizableMap result = super.getRuleParametersMap();
    
    RuleTestConfigParamsReader.addMethodsListParamFromTestConfig( this, result, 
                                                                  "dangerousMethods", false );
    RuleTestConfigParamsReader.addMethodsListParamFromTestConfig( this, result, 
                                                                  "validatingMethods", false );
    return result;
  }
  
}
