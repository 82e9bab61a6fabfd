/*
 * Defines the integer-overflow-on-array rule. It supplies the message patterns that reported
 * violations are matched against and the default cause and point messages, and it builds an
 * IntegerOverflowArrayRuleEnforcer bound to this rule.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.rules.CompositeRule;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IntegerOverflowArrayRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class IntegerOverflowArrayRule extends CompositeRule {

	public IntegerOverflowArrayRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
		super( sAnalyzerId, ruleDescription );
	}

	@Override
	public String[] getErrorMessagePatterns() {
		// Legacy messages are switched per rule id. With them on, the known-index case uses one
		// combined pattern; otherwise that case is split into separate patterns for an index
		// before the array and an index beyond it.
		if(FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled(getRuleDescription().getRuleId())) {
			return new String[] {Messages.INTEGER_OVERFLOW_SINGLE_POINTER, Messages.INTEGER_OVERFLOW_ARRAY_MESSAGE_KNOWN_INDEX};
		} else {
			return new String[] {
				Messages.INTEGER_OVERFLOW_SINGLE_POINTER,
				Messages.INTEGER_OVERFLOW_ARRAY_MESSAGE_KNOWN_INDEX_BEFORE,
				Messages.INTEGER_OVERFLOW_ARRAY_MESSAGE_KNOWN_INDEX_BEYOND,
			};
		}
	}
	
	@Override
	public String getDefaultCauseMessage() {
		return Messages.PATH_START_POINT;
	}
	
	@Override
	public String getDefaultPointMessage() {
		return Messages.INTEGER_OVERFLOW_ARRAY_POINT;
	}

	@Override
	public IRuleEnforcer getEnforcer( ParameterizableMap parameters ) {
		return new IntegerOverflowArrayRuleEnforcer( parameters, this );
	}

}
