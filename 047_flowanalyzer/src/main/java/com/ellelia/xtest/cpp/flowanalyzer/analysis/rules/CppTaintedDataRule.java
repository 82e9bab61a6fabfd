package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.cpp.flowanalyzer.utils.RuleParametersUtils;
import com.ellelia.xtest.flowanalysis.checker.rule.AbstractTaintedDataRule;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.security.AbstractTaintedDataModelFactory;

/**
 * Base of the C/C++ tainted data rules: the sources, sinks and validating functions come from the
 * C/C++ models of the rule, and the test configuration switches the categories of sources.
 */
public abstract class CppTaintedDataRule extends AbstractTaintedDataRule {

  private final boolean _bNumericalDataNotTainted;

  /**
   * @param bNumericalDataNotTainted whether the rule takes the parameter telling that numbers read
   *          from sources are not tainted
   */
  protected CppTaintedDataRule( String sAnalyzerId, IRuleDescription ruleDescription, boolean bNumericalDataNotTainted ) {
    super( sAnalyzerId, ruleDescription );
    _bNumericalDataNotTainted = bNumericalDataNotTainted;
  }

  @Override
  protected AbstractTaintedDataModelFactory getFactory() {
    // The models of sources, sinks and validators are chosen by the rule id.
    return CppCSFARuleStrategy.createTaintedDataModelFactory( getRuleDescription().getRuleId() );
  }

  @Override
  protected void setDefaultSecurityParameters( ParameterizableMap result ) {
    // Whether the numerical data parameter is set is decided per rule, by the constructor
    // argument.
    RuleParametersUtils.setDefaultCtestSecurityParameters( this, result, true, _bNumericalDataNotTainted );
  }
}
