/*
 * Defines the integer wraparound rule, which reports overflow and underflow through separate
 * message patterns. It adds two boolean parameters from test configuration and builds an
 * IntegerWrongValueEnforcer with only the flag for operator expressions that lead to wraparound
 * set.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.CompositeRule;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IntegerWrongValueEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class IntegerWraparoundRule extends CompositeRule {

	public IntegerWraparoundRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
		super( sAnalyzerId, ruleDescription );
	}

	@Override
	public String getDefaultCauseMessage() {
		return Messages.PATH_START_POINT;
	}
	
	@Override
	public String getDefaultPointMessage() {
		return Messages.INTEGER_WRAPAROUND_POINT;
	}

	@Override
	public String[] getErrorMessagePatterns() {
		// There are two patterns, one for overflow and one for underflow, so a violation of either
		// kind matches this rule.
		return new String[] { Messages.INTEGER_WRAPAROUND_OVERFLOW_MESSAGE, Messages.INTEGER_WRAPAROUND_UNDERFLOW_MESSAGE };
	}

	@Override
	protected String getTrackedVariablesMessage() {
		return Messages.INTEGER_WRAPAROUND_TRACKED_VAR;
	}
	
	@Override
	protected ParameterizableMap getRuleParametersMap() {
		ParameterizableMap parameters = super.getRuleParametersMap();
		// violateOnOverflow and violateOnUnderflow are added as two separate booleans, one for
		// each direction.
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, parameters, "violateOnOverflow");
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, parameters, "violateOnUnderflow");
		return parameters;
	}

	@Override
	public IRuleEnforcer getEnforcer( ParameterizableMap parameters ) {
		boolean shouldHandleValueOperatorExpressionLeadingToWraparound = true;
		// The first boolean flag is true and the other three are false, which is the reverse of
		// IntegerValueChangeRule's setup.
		return new IntegerWrongValueEnforcer( parameters, this, shouldHandleValueOperatorExpressionLeadingToWraparound, false, false, false );
	}

}
