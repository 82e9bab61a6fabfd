/*
 * Abstract base for rules whose parameter map also carries a "methods" list read from the test
 * configuration. The map is built once and cached, and violation validation is turned off.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public abstract class DoNotCallRule extends Rule {

  private ParameterizableMap _parametersMap = null;

  public DoNotCallRule( String sAnalyzerId,
                        IRuleDescription ruleDescription ) {
    super( sAnalyzerId, ruleDescription );
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.rules.Rule#getRuleParametersMap()
   */
  @Override
  protected ParameterizableMap getRuleParametersMap() {
    // Returning the cache keeps the "methods" list from being added more than once.
    if (_parametersMap != null) {
      return _parametersMap;
    }
    _parametersMap = super.getRuleParametersMap();

    RuleTestConfigParamsReader.addMethodsListParamFromTestConfig(this, _parametersMap, "methods", false);

    return _parametersMap;
  }

  /**
   * Subclasses inherit false unless they override it.
   */
  @Override
  public boolean usesViolationValidation() {
    return false;
  }

}
