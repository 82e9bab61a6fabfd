/*
 * Collects per-variable lock usage records into one shared list, either from a raw list passed to
 * processData or from another instance passed to merge. Incoming records are matched against
 * existing entries with indexOf, so matching follows MissingLockVariableData's equals. A variable
 * not yet present gets a new entry, and every incoming record is then merged into its entry. The
 * private merge is synchronized, so concurrent calls on one instance run one at a time.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.flowanalysis.rules.IRulePostProcessor;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcerData;
import com.ellelia.xtest.flowanalysis.rules.forward.MissingLockVariableData;

import java.util.ArrayList;
import java.util.List;

public class MissingLockRuleEnforcerData extends RuleEnforcerData< List< MissingLockVariableData > > {

    private static final long serialVersionUID = -5608012457592371109L;
    
    private List< MissingLockVariableData > _usedVariablesGlobalData = new ArrayList< MissingLockVariableData >();
    
    public MissingLockRuleEnforcerData( IRulePostProcessor rulePostProcessor ) {
        super( rulePostProcessor );
    }
    
    private synchronized void merge( List< MissingLockVariableData > other ) {
        for( MissingLockVariableData data : other ) {
            int index = _usedVariablesGlobalData.indexOf( data );
            if( index == -1 ) {
                index = _usedVariablesGlobalData.size();
                // The incoming object is not stored. A new entry is built from only its variable
                // and presentation, and the merge on the next line fills it.
                _usedVariablesGlobalData.add( new MissingLockVariableData( data.getVariable(), data.getPresentation() ) );
            }
            _usedVariablesGlobalData.get( index ).merge( data );
        }
    }
    
    /**
     * Returns the live list rather than a copy, so callers see later merges.
     */
    public List< MissingLockVariableData > getUsedVariablesGlobalData() {
        return _usedVariablesGlobalData;
    }
    
    @Override
    public void processData( List< MissingLockVariableData > ruleEnforcerData ) {
        merge( ruleEnforcerData );
    }

    @Override
    public void merge( RuleEnforcerData< List< MissingLockVariableData > > other ) {
        // The cast accepts only MissingLockRuleEnforcerData; any other subtype throws
        // ClassCastException.
        MissingLockRuleEnforcerData otherData = (MissingLockRuleEnforcerData) other;
        merge( otherData._usedVariablesGlobalData );
    }
}
