/*
 * Defines a rule that reports calls made in thread entry functions and matched by the
 * "bd-trs-thrdstr.xml" model, delegating the search to CppThreadUnwantedFunctionCallEnforcer. It
 * shares its cause message with the data-race rule and has its own point message.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.CompositeRule;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class CppThreadDestroyesSynchronizationResourcesRule extends CompositeRule {

    public CppThreadDestroyesSynchronizationResourcesRule(String sAnalyzerId, IRuleDescription ruleDescription){
        super(sAnalyzerId, ruleDescription);
    }
    
    @Override
    public IRuleEnforcer getEnforcer(ParameterizableMap params){
        return new CppThreadUnwantedFunctionCallEnforcer(params, this, 
            CppCSFARuleStrategy.getModelStream("bd-trs-thrdstr.xml"));
    }
    
    @Override
    public String getDefaultPointMessage(){
        return Messages.THREAD_DESTROYES_SYNCHRONIZATION_OBJECTS_POINT;
    }
    
    @Override 
    public String getDefaultCauseMessage(){
        return Messages.THREAD_DATA_RACE_CAUSE;
    }
    
    @Override
    public String[] getErrorMessagePatterns() {
        // A single pattern is enough because the enforcer always reads index 0 and uses it
        // unformatted.
        return new String[]{
            Messages.THREAD_DESTROYES_SYNCHRONIZATION_OBJECTS_MESSAGE
        };
    }

}
