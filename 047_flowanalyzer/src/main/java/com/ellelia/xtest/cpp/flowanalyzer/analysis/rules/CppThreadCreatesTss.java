/*
 * C++ composite rule that uses the unwanted-function-call enforcer as it is, driven by the
 * bd-trs-thrtss.xml model, with messages from Messages.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.CompositeRule;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class CppThreadCreatesTss extends CompositeRule {

	public CppThreadCreatesTss( String sAnalyzerId, IRuleDescription ruleDescription ) {
		super( sAnalyzerId, ruleDescription);
	}
   
	@Override
	public IRuleEnforcer getEnforcer( ParameterizableMap params ) {
		// Unlike CppThreadCreatesThreadRule, the base enforcer is used directly, keeping its
		// default-constructor behaviour.
		return new CppThreadUnwantedFunctionCallEnforcer( params, this, CppCSFARuleStrategy.getModelStream("bd-trs-thrtss.xml") );
	}

	@Override
	public String getDefaultPointMessage() {
		return Messages.THREAD_CREATES_TSS_POINT_MESSAGE;
	}
	  
    @Override
	public String getDefaultCauseMessage() {
		// Shares its data-race cause text with CppThreadCreatesThreadRule.
		return Messages.THREAD_DATA_RACE_CAUSE;
	}
	     
    @Override
	public String[] getErrorMessagePatterns(){
		return new String[] { Messages.THREAD_CREATES_TSS_MESSAGE };
	}	
}
