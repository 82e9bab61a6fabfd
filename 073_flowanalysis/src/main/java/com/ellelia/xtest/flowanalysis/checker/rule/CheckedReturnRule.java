package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.LinkedHashMap;

public abstract class CheckedReturnRule extends Rule {

  private ParameterizableMap _parametersMap = null;

  /**
   * Parameter name for methods with validating return values.
   */
  private static final String VALIDATING_METHODS  = "validatingMethods"; //$NON-NLS-1$

  /**
   * <code>CheckedReturnRule</code> constructor.
   *
   * @param sAnalyzerId
   * @param ruleDescription
   */
  public CheckedReturnRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    // Passes an empty tracked-variables message map, so this rule names no tracked variables.
    super(sAnalyzerId, ruleDescription, new LinkedHashMap<String, String>());
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor#getDefaultCauseMessage()
   */
  @Override
  public String getDefaultCauseMessage() {
    return Messages.CHECKED_RETURN_POINT;
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor#getDefaultPointMessage()
   */
  @Override
  public String getDefaultPointMessage() {
    return Messages.CHECKED_RETURN_GEN_POINT;
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.rules.Rule#getRuleParametersMap()
   */
  @Override
  protected ParameterizableMap getRuleParametersMap() {
    // Cached after the first call, so the methods list is added only once.
    if( _parametersMap != null ) {
      return _parametersMap;
    }
    _parametersMap = super.getRuleParametersMap();

    // The validating methods list is taken from the test configuration.
    RuleTestConfigParamsReader.addMethodsListParamFromTestConfig(this, _parametersMap, VALIDATING_METHODS, false);

    return _parametersMap;
  }
}
