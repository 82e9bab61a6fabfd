/*
 * Defines a rule that reports calls made in thread entry functions and matched by the
 * "bd-trs-thrinit.xml" model, delegating to CppThreadUnwantedFunctionCallEnforcer. It reuses the
 * data-race cause message and has its own point message.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.CompositeRule;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class CppThreadSynchronizationInit extends CompositeRule {

    public CppThreadSynchronizationInit(String sAnalyzerId, IRuleDescription ruleDescription){
        super(sAnalyzerId, ruleDescription);
    }
    
    @Override
    public IRuleEnforcer getEnforcer(ParameterizableMap params){
        return new CppThreadUnwantedFunctionCallEnforcer(params, this, 
            CppCSFARuleStrategy.getModelStream("bd-trs-thrinit.xml"));
    }
    
    @Override
    public String getDefaultPointMessage(){
        return Messages.THREAD_CREATES_SYNCHRONIZATION_OBJECTS_POINT;
    }
    
    @Override 
    public String getDefaultCauseMessage(){
        return Messages.THREAD_DATA_RACE_CAUSE;
    }
    
    @Override
    public String[] getErrorMessagePatterns() {
        // The enforcer reports with pattern index 0, so this array must have at least one entry.
        return new String[]{
            Messages.THREAD_CREATES_SYNCHRONIZATION_OBJECTS_MESSAGE
        };
    }

}
