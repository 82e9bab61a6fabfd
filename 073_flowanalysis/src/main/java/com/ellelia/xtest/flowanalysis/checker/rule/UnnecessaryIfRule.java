/*
 * Plugs an unnecessary-condition check into the CompositeRule framework. The rule supplies its
 * default cause, point and error message texts from Messages. On request it builds an
 * UnnecessaryIfRuleEnforcer from the given parameters, with this rule as its owner. Beyond what
 * the constructor hands to CompositeRule, it keeps no state of its own.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.CompositeRule;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.UnnecessaryIfRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class UnnecessaryIfRule extends CompositeRule {

  public UnnecessaryIfRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
    super( sAnalyzerId, ruleDescription );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDefaultCauseMessage() {
    return Messages.PATH_START_POINT;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDefaultPointMessage() {
    return Messages.UNNECESSARY_CONDITION_POINT;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String[] getErrorMessagePatterns() {
    return new String[]{ Messages.UNNECESSARY_CONDITION_MESSAGE };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IRuleEnforcer getEnforcer( ParameterizableMap params ) {
    // A new enforcer is built on each call, so enforcers made with different parameter maps never
    // share an instance.
    return new UnnecessaryIfRuleEnforcer( params, this );
  }

}
