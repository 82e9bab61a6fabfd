/*
 * Rule for method parameters that are overwritten before they are read. getEnforcer creates a
 * fresh enforcer on each call from the given parameters and this rule, and the other overrides
 * supply the message texts.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.MethodParameterOverriddenBeforeUsedRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class MethodParameterOverridenBeforeUsedRule extends Rule {
	
	public MethodParameterOverridenBeforeUsedRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
		super( sAnalyzerId, ruleDescription );
	}

	@Override
	public IRuleEnforcer getEnforcer( ParameterizableMap params ) {
		return new MethodParameterOverriddenBeforeUsedRuleEnforcer( params, this );
	}
	
	@Override
	public String getDefaultCauseMessage() {
		return Messages.METHOD_PARAMETER_ALWAYS_OVERWRITTEN_POINT;
	}

	@Override
	public String getDefaultPointMessage() {
		return Messages.METHOD_PARAMETER_ALWAYS_OVERWRITTEN_CAUSE;
	}
	
	@Override
	public String[] getErrorMessagePatterns() {
		return new String[] { Messages.METHOD_PARAMETER_ALWAYS_OVERWRITTEN };
	}
	
	/**
	 * Returns false, so violations of this rule skip the validation step that
	 * usesViolationValidation controls.
	 */
	@Override
	public boolean usesViolationValidation() {
		return false;
	}

}
