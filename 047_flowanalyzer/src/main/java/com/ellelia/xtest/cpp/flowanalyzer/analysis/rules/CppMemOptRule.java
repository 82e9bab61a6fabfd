/*
 * Composite memory-optimization rule that supplies its messages and builds an enforcer backed by
 * the bd-pb-memopt.xml model stream.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.CompositeRule;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class CppMemOptRule extends CompositeRule {

  public CppMemOptRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
    super( sAnalyzerId, ruleDescription );
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.PathStart_POINT;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.MEMOPT_PointMessage;
  }

  @Override
  public String[] getErrorMessagePatterns() {
    // Returns a fresh single-element array on each call.
    return new String[]{Messages.MEMOPT_ViolationMessage};
  }

  @Override
  public IRuleEnforcer getEnforcer( ParameterizableMap params ) {
    // Creates a new enforcer per call, passing the given parameters and this rule as its
    // descriptor.
    return new CppMemOptRuleEnforcer( CppCSFARuleStrategy.getModelStream( "bd-pb-memopt.xml" ), params, this );
  }
}
