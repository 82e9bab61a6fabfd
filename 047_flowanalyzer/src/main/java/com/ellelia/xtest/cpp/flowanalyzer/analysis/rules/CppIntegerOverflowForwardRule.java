/*
 * Integer-overflow forward rule for C and C++ whose tainted-data model combines a custom factory
 * with one chosen by the rule's original id, and whose default security parameters are set through
 * a shared helper.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.cpp.flowanalyzer.utils.RuleParametersUtils;
import com.ellelia.xtest.flowanalysis.checker.rule.IntegerOverflowForwardRule;
import com.ellelia.xtest.flowanalysis.checker.rule.ParameterizableCustomTaintedDataRule;
import com.ellelia.xtest.flowanalysis.rules.URuleId;
import com.ellelia.xtest.flowanalysis.rules.security.CompositeTaintedDataModelFactory;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.security.AbstractTaintedDataModelFactory;

public class CppIntegerOverflowForwardRule extends IntegerOverflowForwardRule {

  public CppIntegerOverflowForwardRule( String sAnalyzerId, IRuleDescription ruleDesc) {
    super( sAnalyzerId, ruleDesc );
  }

  @Override
  protected final AbstractTaintedDataModelFactory getFactory() {
    // A new composite is built on every call, with the custom factory listed first and the
    // strategy's factory for the original rule id second; the id is derived from this rule's
    // description.
    IRuleDescription ruleDescription = getRuleDescription();
    String sOriginalRuleId = URuleId.getOriginalRuleId(ruleDescription);
    final AbstractTaintedDataModelFactory factory = new CompositeTaintedDataModelFactory(
                                                                                         new AbstractTaintedDataModelFactory[] {
                                                                                           ParameterizableCustomTaintedDataRule.getCustomFactory(), 
                                                                                           CppCSFARuleStrategy.createTaintedDataModelFactory( sOriginalRuleId ) });
    return factory;
  }

  @Override
  protected void setDefaultSecurityParameters( ParameterizableMap paramMap ) {
    // Delegates the defaults to the shared helper, passing this rule, the map and two flags both
    // set to true.
    RuleParametersUtils.setDefaultCtestSecurityParameters(this, paramMap, true,true);
  }
}
