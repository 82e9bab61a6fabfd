/*
 * Configures signed integer overflow checking as a composite rule. It supplies the messages and
 * two switches, violateOnOverflow and violateOnUnderflow, read from test configuration. It also
 * creates an IntegerWrongValueEnforcer for each parameter set.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.CompositeRule;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IntegerWrongValueEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class SignedIntegerOverflowRule extends CompositeRule {

  public SignedIntegerOverflowRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
    super( sAnalyzerId, ruleDescription );
  }
  
  @Override
  public String getDefaultCauseMessage() {
    return Messages.PATH_START_POINT;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.SIGNED_INTEGER_OVERFLOW_POINT;
  }

  /**
   * Index 0 holds the overflow message and index 1 the underflow message.
   */
  @Override
  public String[] getErrorMessagePatterns() {
    return new String[] { Messages.SIGNED_INTEGER_OVERFLOW_MESSAGE,
      Messages.SIGNED_INTEGER_UNDERFLOW_MESSAGE };
  }

  @Override
  protected String getTrackedVariablesMessage() {
    return Messages.SIGNED_INTEGER_OVERFLOW_TRACKED_VAR;
  }
  
  /**
   * Not cached, unlike some sibling rules: each call adds violateOnOverflow and violateOnUnderflow
   * from test configuration again to the map the base class returns.
   */
  @Override
  protected ParameterizableMap getRuleParametersMap() {
    ParameterizableMap result = super.getRuleParametersMap();
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( this, result, "violateOnOverflow" );
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( this, result, "violateOnUnderflow" );
    return result;
  }
  
  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    // This flag is passed as the enforcer's fourth argument; the other three flags are false.
    boolean checkOnlyIfSignedIntegerOverflowMayCauseUndefinedBehavior = true;
    return new IntegerWrongValueEnforcer(params, this, false, checkOnlyIfSignedIntegerOverflowMayCauseUndefinedBehavior, false, false);
  }
}
