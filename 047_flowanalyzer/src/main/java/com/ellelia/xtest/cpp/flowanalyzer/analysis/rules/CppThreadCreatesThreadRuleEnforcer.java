/*
 * Reuses the unwanted-function-call enforcer for CppThreadCreatesThreadRule, differing only in
 * turning off reports on default constructors.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.io.InputStream;

public class CppThreadCreatesThreadRuleEnforcer extends CppThreadUnwantedFunctionCallEnforcer{

	protected CppThreadCreatesThreadRuleEnforcer( ParameterizableMap parameters, IRuleDescriptor descriptor, InputStream model ) {
		super( parameters, descriptor, model );
	}
	
	@Override
	protected boolean canReportOnDefaultConstructor() {	
		return false;
	}

}
