/*
 * Declares the reference-parameter rule as a composite rule. Each getEnforcer call creates a
 * RefParamRuleEnforcer bound to this rule. The other overrides supply cause, point and error texts
 * from the shared flow-analysis Messages class, and the duplicate handler applied to the rule's
 * results.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.CompositeRule;
import com.ellelia.xtest.flowanalysis.rules.DuplicateHandler;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

/**
 * Reference parameter rule, enforced by {@link RefParamRuleEnforcer}.
 */
public class RefParamRule extends CompositeRule {

  public RefParamRule( String sAnalyzerId, IRuleDescription ruleDescription )
  {
    super( sAnalyzerId, ruleDescription );
  }

  //--------------------------------------------------------------------------

  @Override
  public IRuleEnforcer getEnforcer( ParameterizableMap oParameters )
  {
    // Passing this binds the new enforcer to this rule instance; a new enforcer is made on every
    // call.
    return new RefParamRuleEnforcer( oParameters, this );
  }

  //--------------------------------------------------------------------------

  @Override
  public String getDefaultCauseMessage()
  {
    // Messages is fully qualified to take the shared flow-analysis texts, not those of this
    // package's Messages class.
    return com.ellelia.xtest.flowanalysis.rules.Messages.REFPARAM_CAUSE;
  }

  //--------------------------------------------------------------------------

  @Override
  public String getDefaultPointMessage()
  {
    return com.ellelia.xtest.flowanalysis.rules.Messages.FUNCTION_HEADER;
  }

  //--------------------------------------------------------------------------

  @Override
  public String[] getErrorMessagePatterns()
  {
    // Only one pattern, returned in a new array on each call.
    return new String[] { com.ellelia.xtest.flowanalysis.rules.Messages.REFPARAM_MESSAGE };
  }

  //--------------------------------------------------------------------------

  @Override
  public DuplicateHandler getRulePostProcessor()
  {
    // POINT_MESSAGE selects which duplicate handling is applied to this rule's violations.
    return DuplicateHandler.POINT_MESSAGE;
  }
}
