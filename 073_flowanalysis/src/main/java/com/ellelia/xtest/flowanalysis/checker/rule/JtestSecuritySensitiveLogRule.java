/*
 * Specialises the security-sensitive-log rule for Java code. It reports with the Jtest message
 * pattern and creates parameters whose string type matcher is the Java string matcher.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.matchers.ITypeMatcher;
import com.ellelia.xtest.language.api.matchers.JavaStringMatcher;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class JtestSecuritySensitiveLogRule extends AbstractSecuritySensitiveLogRule {

	public JtestSecuritySensitiveLogRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
		super( sAnalyzerId, ruleDescription );
	}

	@Override
	public String[] getErrorMessagePatterns() {
		return new String[] { Messages.SECURITY_SENSLOG_MESSAGE_JTEST };
	}
	
	@Override
	protected AbstractSecuritySensitiveLogParams getRuleParams( ParameterizableMap parameters ) {
		return new JtestSecuritySensitiveLogParams( parameters );
	}
	

	/**
	 * This parameter class overrides only the string type matcher and takes all other parameter
	 * handling from AbstractSecuritySensitiveLogParams.
	 */
	private static class JtestSecuritySensitiveLogParams extends AbstractSecuritySensitiveLogParams {
	
		public JtestSecuritySensitiveLogParams( final ParameterizableMap parameters ) {
			super( parameters );
		}
	
		@Override
		public ITypeMatcher<IModelType> createStringTypeMatcher() {
			// The raw ITypeMatcher cast lets the shared matcher instance be returned as a matcher
			// of IModelType.
			return (ITypeMatcher) JavaStringMatcher.INSTANCE;
		}
		
	}
}
