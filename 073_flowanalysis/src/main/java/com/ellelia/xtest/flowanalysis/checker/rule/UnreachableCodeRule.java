package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.IMethodVisibilityThreshold;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.MethodVisibilityThreshold;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

/**
 * Abstract base class for all rules that detects false-positive violations, i.e. violations
 * that reports source code that in fact is unreachable and handles rule's visibility
 * threshold option.
 */
public abstract class UnreachableCodeRule extends Rule {

	/**
	 * Name of the visibility threshold parameter under which is stored lower threshold
	 * level to which visibility analysis should be performed.
	 */
	public static final String VISIBILITY_THRESHOLD_KEY_NAME = "visibilityThreshold";

	/** Name of the visibility threshold flag parameter */
	public static final String VISIBILITY_THRESHOLD_ENABLED_KEY_NAME = "visibilityThresholdEnabled";

	protected UnreachableCodeRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
		super( sAnalyzerId, ruleDescription );
	}

	@Override
	public final String getTrackedVariablesMessage() {
		return Messages.ImportantValues;
	}

	@Override
	protected ParameterizableMap getRuleParametersMap() {
		ParameterizableMap result = super.getRuleParametersMap();

		// The threshold value is always read, while the enabling flag is added only when
		// subclasses keep the switch.
		RuleTestConfigParamsReader.addParamFromTestConfig( this, result, VISIBILITY_THRESHOLD_KEY_NAME );
		if( usesVisibilityEnablingSwitch() ) {
			RuleTestConfigParamsReader.addBooleanParamFromTestConfig( this, result,
				VISIBILITY_THRESHOLD_ENABLED_KEY_NAME );
		}

		return result;
	}

	/**
	 * Subclasses return false to omit the enabling flag from the parameter map.
	 */
	protected boolean usesVisibilityEnablingSwitch() {
		return true;
	}

	/**
	 * Returns visibility threshold basing on the parameters
	 */
	public static IMethodVisibilityThreshold getMemberMethodVisibilityThreshold(
		ParameterizableMap parameters, IMethodVisibilityThreshold defaultThreshold ) {
		// When the flag or value is absent from the parameters, the helper receives whatever the
		// map returns, and the default threshold is passed along with them.
		return MethodVisibilityThreshold.getMemberMethodVisibilityThreshold(
			parameters.getBooleanValue( VISIBILITY_THRESHOLD_ENABLED_KEY_NAME ),
			parameters.getStringValue( VISIBILITY_THRESHOLD_KEY_NAME ), defaultThreshold );
	}
}
