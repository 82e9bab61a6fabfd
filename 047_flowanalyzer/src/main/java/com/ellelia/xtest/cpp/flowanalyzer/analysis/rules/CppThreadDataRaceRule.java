/*
 * Defines the data-race rule, whose enforcer is a CppThreadDataRaceEnforcer built from fresh
 * multithreading parameters and the "bd-trs-thrdatarace.xml" model. It supplies two message
 * patterns and adds the enforcer's "excluded" parameter to the rule parameters.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.checker.rule.AbstractMultithreadingCompositeRule;
import com.ellelia.xtest.flowanalysis.checker.rule.MultithreadingRuleParameters;
import com.ellelia.xtest.flowanalysis.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class CppThreadDataRaceRule extends AbstractMultithreadingCompositeRule{

    public CppThreadDataRaceRule(String sAnalyzerId, IRuleDescription ruleDescription){
        super(sAnalyzerId, ruleDescription);
    }
    
    @Override
    public String[] getErrorMessagePatterns() {
        // The order matters: the enforcer formats index 0 with a global variable name and index 1
        // with a called method name.
        return new String[]{
            Messages.THREAD_DATA_RACE_MESSAGE_0,
            Messages.THREAD_DATA_RACE_MESSAGE_1
        };
    }
    
    @Override
    public IRuleEnforcer getEnforcer(ParameterizableMap params){
        return new CppThreadDataRaceEnforcer(new MultithreadingRuleParameters(), 
            params, this, CppCSFARuleStrategy.getModelStream("bd-trs-thrdatarace.xml"));
    }
    
    @Override
    protected ParameterizableMap getRuleParametersMap() {
        ParameterizableMap map = super.getRuleParametersMap();
        // Adds the "excluded" value from the test configuration; the enforcer prefixes it with
        // "wild:" and uses it to skip matching globals.
        RuleTestConfigParamsReader.addParamFromTestConfig(this, map, CppThreadDataRaceEnforcer.EXCLUDED);
        return map;
    }

}
