/*
 * Adapts the C++ tainted-data rule to the library's tainted-data array enforcer. It calls the base
 * constructor with false as the third argument, builds the enforcer from the base rule's matchers,
 * and supplies four message patterns of its own.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.security.TaintedDataArrayRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class CppTaintedDataArrayRule extends CppTaintedDataRule {
	
	public CppTaintedDataArrayRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
		super( sAnalyzerId, ruleDescription, false );
	}
	
	@Override
	public IRuleEnforcer getEnforcer( ParameterizableMap params ) {
		// The enforcer takes the matchers the base rule builds for these parameters, with this
		// rule as its descriptor.
		return new TaintedDataArrayRuleEnforcer( getMatchersBundle( params ), params, this );
	}
	
	@Override
	public String[] getErrorMessagePatterns() {
		// Four patterns, reached by index from zero, are offered to the enforcer.
		return new String[] { com.ellelia.xtest.language.api.models.security.Messages.TaintedDataArrayRule_MessagePattern,
			com.ellelia.xtest.language.api.models.security.Messages.TaintedDataArrayRule_MessagePattern_1,
			com.ellelia.xtest.language.api.models.security.Messages.TaintedDataArrayRule_MessagePattern_2,
			com.ellelia.xtest.language.api.models.security.Messages.TaintedDataArrayRule_MessagePattern_3 };
	}
}
