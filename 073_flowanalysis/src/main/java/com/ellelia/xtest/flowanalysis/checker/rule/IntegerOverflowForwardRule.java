/*
 * Abstract base for a tainted-data rule that follows integer overflow forward from a tainting
 * source. getEnforcer builds the enforcer from the matcher bundle resolved for the given
 * parameters. The remaining overrides supply the texts shown for the cause, the usage point, the
 * overflow or underflow point and the tracked values.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.forward.IntegerOverflowForwardRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.security.TaintedDataMatchersBundle;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public abstract class IntegerOverflowForwardRule extends AbstractTaintedDataRule {
	
	public IntegerOverflowForwardRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
		super( sAnalyzerId, ruleDescription );
	}

	@Override
	public IRuleEnforcer getEnforcer( ParameterizableMap params ) {
		// The matcher bundle is resolved on each call from params, so each enforcer gets matchers
		// that fit the parameters it was built with; the rule itself is passed along with them.
		TaintedDataMatchersBundle matchersBundle = getMatchersBundle( params );
		return new IntegerOverflowForwardRuleEnforcer( matchersBundle, params, this );
	}
	
	@Override
	public String getDefaultRuleAdditionalImportantPointMessage() {
		return Messages.IntegerOverflowRule_POINT_OF_OVERFLOW_UNDERFLOW;
	}
	
	/**
	 * Two patterns are returned: the plain error message and its pointer variant.
	 */
	@Override
	public String[] getErrorMessagePatterns() {
		return new String[] { Messages.IntegerOverflowRule_ERROR_MESSAGE,
				Messages.IntegerOverflowRule_ERROR_MESSAGE_POINTER };
	}
	
	@Override
	public String getDefaultCauseMessage() {
		return Messages.IntegerOverflowRule_DEFINED_BY_TAINTING_FUNCTION;
	}
	
	@Override
	public String getDefaultPointMessage() {
		return Messages.IntegerOverflowRule_USAGE_POINT;
	}
	
	@Override
	public String getTrackedVariablesMessage() {
		return Messages.INTEGER_OVERFLOW_RULE_TAINTED_INDEX_VALUE;
	}
}
