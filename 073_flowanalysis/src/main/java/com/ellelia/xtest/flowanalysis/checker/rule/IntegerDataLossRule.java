package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.CompositeRule;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IntegerWrongValueEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

/**
 * This class represents DataLoss rule
 */
public class IntegerDataLossRule
  extends CompositeRule {

  /**
   * Create DataLossRule
   *
   * @param sAnalyzerId   rule id
   * @param ruleDescription  rule properties
   */
  public IntegerDataLossRule( String sAnalyzerId,
                              IRuleDescription ruleDescription ) {

    super( sAnalyzerId, ruleDescription );
  }

  /**
   * @see Rule#getDefaultCauseMessage()
   */
  @Override
  public String getDefaultCauseMessage() {

    return Messages.PATH_START_POINT;
  }

  /**
   * @see Rule#getDefaultPointMessage()
   */
  @Override
  public String getDefaultPointMessage() {

    return Messages.INTEGER_DATA_LOSS_POINT;
  }

  /**
   * @see Rule#getErrorMessagePatterns()
   */
  @Override
  public String[] getErrorMessagePatterns() {

    return new String[] { Messages.INTEGER_DATA_LOSS_MESSAGE };
  }

  /**
   * @see Rule#getTrackedVariablesMessage()
   */
  @Override
  protected String getTrackedVariablesMessage() {

    return Messages.INTEGER_DATA_LOSS_TRACKED_VAR;
  }

  /**
   * Returns a map of parameters and their values accepted by the rule,
   * extended with the "aggressiveMode" parameter from the test configuration.
   *
   * @return A map where the key is the parameter name and the value is the parameter value.
   */
  @Override
  protected ParameterizableMap getRuleParametersMap() {
    // A fresh map is taken on each call and extended, unlike the cached map in other rules.
    ParameterizableMap result = super.getRuleParametersMap();
    // Adds "aggressiveMode" from the test configuration.
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( this, result, "aggressiveMode" ); //$NON-NLS-1$
    return result;
  }

  /**
   * Returns an instance of the rule implementation class.
   *
   * @param parametersMap map of rule parameters
   * @return Instance of the enforcer class.
   */
  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap parametersMap ) {
    final boolean shouldHandleOverflow = false;
    final boolean shouldHandlePrecisionLoss = false;
    // Of the four checks only data-loss conversion is on, so overflow, precision loss and unsafe
    // reads are never reported by this rule.
    final boolean shouldHandleDataLossConversion = true;
    final boolean shouldHandleUnsafeRead = false;

    // The four flags follow the constructor's parameter order; swapping two of them silently
    // changes which check is on.
    return new IntegerWrongValueEnforcer( parametersMap, this,
                                          shouldHandleOverflow, shouldHandlePrecisionLoss,
                                          shouldHandleDataLossConversion,
                                          shouldHandleUnsafeRead );


  }



}
