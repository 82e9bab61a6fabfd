/*
 * Defines the pointer subtraction rule by reusing the pointer comparison enforcer with only
 * subtraction checking switched on. It offers two message patterns, a normal one and an aggressive
 * one. A duplicate handler is built from those patterns to settle several violations at the same
 * point. The parameter map is cached after the first build and extended with the aggressiveMode
 * flag from the test configuration.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.checker.rule.LowerMessageIndexForTheSamePointRuleDuplicateHandler;
import com.ellelia.xtest.flowanalysis.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.xtest.flowanalysis.rules.CompositeRule;
import com.ellelia.xtest.flowanalysis.rules.DuplicateHandler;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class CppPointerSubtractRule extends CompositeRule {

    private ParameterizableMap _parametersMap = null;

    public CppPointerSubtractRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
        super( sAnalyzerId, ruleDescription );
    }

    @Override
    public String[] getErrorMessagePatterns() {
        // Index 0 is the normal message and index 1 the aggressive one, and the duplicate handler
        // below relies on this order.
        return new String[] { Messages.PTRSUB_MESSAGE, Messages.PTRSUB_MESSAGE_AGGRESSIVE };
    }

    public String getDefaultPointMessage() {
        return Messages.PTRSUB_POINT;
    }

    public String getDefaultCauseMessage() {
        return Messages.PathStart_POINT;
    }

    public IRuleEnforcer getEnforcer( ParameterizableMap params ) {
        // Each call gets new settings: comparison functions and relational operators are off,
        // subtraction is on, and pointers to fields of the same struct are not treated as related.
        CppPointerCompareRuleEnforcer.CppPointerCompareRuleEnforcerParams enforcerParams = new CppPointerCompareRuleEnforcer.CppPointerCompareRuleEnforcerParams();
        enforcerParams.bViolateOnComparisonFunctions = false;
        enforcerParams.bViolateOnRelationalOperators = false;
        enforcerParams.bViolateOnSubtraction = true;
        enforcerParams.bTreatPointersToFieldsOfTheSameStructRelated = false;
        return new CppPointerCompareRuleEnforcer( params, this,
            CppCSFARuleStrategy.getModelStream( "bd-pb-ptrcmp.xml" ), enforcerParams );
    }

    @Override
    protected ParameterizableMap getRuleParametersMap() {
        // After the first call the cached map is returned, so aggressiveMode is added only once.
        if( _parametersMap != null ) {
            return _parametersMap;
        }
        _parametersMap = super.getRuleParametersMap();

        RuleTestConfigParamsReader.addBooleanParamFromTestConfig( this, _parametersMap, "aggressiveMode" );

        return _parametersMap;
    }

    @Override
    public DuplicateHandler getRulePostProcessor() {
        // Built from the same pattern array that getErrorMessagePatterns returns, so the handler's
        // indexes match those used in the violation messages.
        return new LowerMessageIndexForTheSamePointRuleDuplicateHandler( getErrorMessagePatterns() );
    }
}
