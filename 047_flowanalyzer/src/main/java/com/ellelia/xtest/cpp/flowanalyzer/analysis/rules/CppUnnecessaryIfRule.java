/*
 * C++ variant of the unnecessary-if rule that reports two message patterns and builds its
 * parameter map once, adding a boolean violateOnConstantCondition parameter read from the test
 * configuration.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.xtest.flowanalysis.checker.rule.UnnecessaryIfRule;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class CppUnnecessaryIfRule extends UnnecessaryIfRule
{
  /**
   * Cached parameter map; stays null until the first getRuleParametersMap call fills it.
   */
  private ParameterizableMap _parametersMap = null;
  
  public CppUnnecessaryIfRule(String sAnalyzerId, IRuleDescription ruleDescription)
  {
    super(sAnalyzerId, ruleDescription);
  }
  
  @Override
  public String[] getErrorMessagePatterns()
  {
    return new String[] {Messages.UNNECESSARY_CONDITION_MESSAGE, Messages.UNNECESSARY_CONDITION_MESSAGE_CONSTANT};
  }
  
  @Override
  protected ParameterizableMap getRuleParametersMap()
  {
    // Returning the cached map keeps later calls from rebuilding it and adding the test-config
    // parameter again.
    if (_parametersMap != null) {
      return _parametersMap;
    }
    _parametersMap = super.getRuleParametersMap();
    //该属性作为测试环境配置的参数
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap, "violateOnConstantCondition", false);
    
    return _parametersMap;
  }
}
