/*
 * Base for tainted-data injection rules. It builds a TaintedDataRuleEnforcer from the cached
 * matchers bundle with the maximum penalty overridden to 5. It picks legacy or current message
 * patterns by rule ID, and redeclares getFactory abstract for subclasses.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.security.TaintedDataRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.security.AbstractTaintedDataModelFactory;
import com.ellelia.xtest.language.api.models.security.Messages;

public abstract class AbstractTaintedDataRule extends AbstractSecurityRule {

  protected AbstractTaintedDataRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
    super( sAnalyzerId, ruleDescription );
  }
  
  @Override
  public IRuleEnforcer getEnforcer( ParameterizableMap params ) {
    // A new anonymous subclass instance is created on each call. Each enforcer carries the fixed
    // penalty of 5 while sharing the bundle cached by getMatchersBundle.
    return new TaintedDataRuleEnforcer( getMatchersBundle( params ), params, this ) {
      @Override
      protected int getMaxPenalty() {
        return 5;
      };
    };
  }
  
  @Override
  protected abstract AbstractTaintedDataModelFactory getFactory();

  @Override
  public String[] getErrorMessagePatterns() {
    if( FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled( getRuleDescription().getRuleId() ) ) {
      return new String[] { Messages.JavaTaintedDataRule_INJECTION_OF_TO };
    } else {
      return new String[] { Messages.TaintedDataRule_MessagePattern };
    }
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.TAINTED_DATA_RULE_SHOW_CAUSED_STATE_CHANGE_MESSAGE;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.TAINTED_DATA_RULE_SHOW_ASSERTION_FAILS_MESSAGE;
  }
  
  @Override
  public String getTrackedVariablesMessage() {
    return Messages.TAINTED_DATA_RULE_VALUE;
  }

}
