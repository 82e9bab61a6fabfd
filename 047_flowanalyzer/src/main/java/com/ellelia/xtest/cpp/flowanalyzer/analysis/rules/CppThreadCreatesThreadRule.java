/*
 * C++ composite rule whose enforcer is the default-constructor-silent subclass of the
 * unwanted-function-call enforcer, driven by the bd-trs-thrthr.xml model, with messages taken from
 * Messages.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.CompositeRule;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class CppThreadCreatesThreadRule extends CompositeRule {
	
	public CppThreadCreatesThreadRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
		super( sAnalyzerId, ruleDescription );
	}
	
	@Override
	public IRuleEnforcer getEnforcer( ParameterizableMap params ) {
		// The subclass enforcer is used here, so no report is made on default constructors.
		return new CppThreadCreatesThreadRuleEnforcer( params, this, CppCSFARuleStrategy.getModelStream( "bd-trs-thrthr.xml" ) );
	}
	
	@Override
	public String getDefaultPointMessage() {
		return Messages.THREAD_CREATES_THREAD_POINT_MESSAGE;
	}
	
	@Override
	public String getDefaultCauseMessage() {
		// The same data-race cause text is used by the CppThreadCreatesTss rule.
		return Messages.THREAD_DATA_RACE_CAUSE;
	}
	
	@Override
	public String[] getErrorMessagePatterns() {
		return new String[] { Messages.THREAD_CREATES_THREAD_MESSAGE };
	}
}
