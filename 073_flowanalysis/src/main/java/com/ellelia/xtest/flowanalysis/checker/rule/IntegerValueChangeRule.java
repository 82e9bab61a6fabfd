/*
 * Defines the integer value-change rule. It reports through an IntegerWrongValueEnforcer set up
 * with only the value-change conversion flag, and it extends the inherited rule parameters with an
 * aggressiveMode switch read from test configuration.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.CompositeRule;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IntegerWrongValueEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class IntegerValueChangeRule extends CompositeRule {

	public IntegerValueChangeRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}

	@Override
	public String getDefaultCauseMessage() {
		return Messages.PATH_START_POINT;
	}
	
	@Override
	public String getDefaultPointMessage() {
		return Messages.INTEGER_VALUE_CHANGE_POINT;
	}

	@Override
	public String[] getErrorMessagePatterns() {
		return new String[] { Messages.INTEGER_VALUE_CHANGE_MESSAGE };
	}

	@Override
	protected String getTrackedVariablesMessage() {
		return Messages.INTEGER_VALUE_CHANGE_TRACKED_VAR;
	}
	
	@Override
	protected ParameterizableMap getRuleParametersMap() {
		ParameterizableMap parameters = super.getRuleParametersMap();
		// The boolean aggressiveMode is added on top of the inherited parameter set, so the
		// enforcer receives both together.
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, parameters, "aggressiveMode");
		return parameters;
	}

	@Override
	public IRuleEnforcer getEnforcer( ParameterizableMap parameters ) {
		boolean shouldHandleValueChangeConversion = true;
		// Only the last of the four boolean flags is true here, while IntegerWraparoundRule builds
		// the same enforcer with only the first flag set.
		return new IntegerWrongValueEnforcer(parameters, this, false, false, false, shouldHandleValueChangeConversion);
	}

}
