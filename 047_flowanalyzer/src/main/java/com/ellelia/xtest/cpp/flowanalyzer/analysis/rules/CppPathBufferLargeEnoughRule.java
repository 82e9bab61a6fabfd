/*
 * Defines the path-buffer size rule on top of the array overflow rule. It supplies its messages
 * and builds a buffer-overflow enforcer from two bundled models, limited by a maximum path length
 * parameter. The parameter map is built on first use, extended with that parameter from the test
 * configuration and then cached.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.checker.rule.ArrayOverflowRule;
import com.ellelia.xtest.flowanalysis.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.NewBufferOverflowRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class CppPathBufferLargeEnoughRule extends ArrayOverflowRule {

    public static final String MAX_PATH_LENGTH_PARAM = "maxPathLength";

    private ParameterizableMap _parametersMap = null;

    public CppPathBufferLargeEnoughRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
        super( sAnalyzerId, ruleDescription );
    }

    public String getDefaultPointMessage() {
        return Messages.PATHBUF_PointMessage;
    }

    @Override
    public String[] getErrorMessagePatterns() {
        return new String[] { Messages.PATHBUF_ViolationMessage };
    }

    public IRuleEnforcer getEnforcer( ParameterizableMap params ) {
        // Read from the params passed to this call, not from the cached map.
        int maxPathLength = params.getIntegerValue( MAX_PATH_LENGTH_PARAM );

        //negative value means no limit, simulated by a huge value
        if( maxPathLength < 0 ) {
            maxPathLength = Integer.MAX_VALUE;
        }
        // The anonymous subclass changes only presentation: each violation is shown with its own
        // important points through a predefined provider, with null for the last argument.
        return new NewBufferOverflowRuleEnforcer( CppCSFARuleStrategy.getModelStream( "bd-pb-pathbuf.xml" ),
            CppCSFARuleStrategy.getModelStream( "bd-pb-array.xml" ), params, this, maxPathLength ) {
            public IPresentationProvider getPresentationProvider( IViolation violation ) {
                return new PredefinedPresentationProvider( violation, violation.getImportantPoints(), null );
            }
        };
    }

    @Override
    protected ParameterizableMap getRuleParametersMap() {
        // The first call builds the map and adds maxPathLength from the test configuration; later
        // calls return the same cached instance.
        if( _parametersMap == null ) {
            _parametersMap = super.getRuleParametersMap();

            RuleTestConfigParamsReader.addIntegerParamFromTestConfig( this, _parametersMap, MAX_PATH_LENGTH_PARAM );
        }
        return _parametersMap;
    }
}
