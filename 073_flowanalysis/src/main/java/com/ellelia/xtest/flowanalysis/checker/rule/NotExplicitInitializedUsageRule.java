/*
 * Describes the rule for usages of values that were never explicitly initialized. Its messages
 * come from Messages constants. getEnforcer builds an anonymous
 * NotExplicitInitializedUsageRuleEnforcer that never treats a type as a function pointer and
 * reports this rule as its descriptor.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class NotExplicitInitializedUsageRule extends Rule{

    public NotExplicitInitializedUsageRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
        super( sAnalyzerId, ruleDescription );
    }

	@Override
	public String getDefaultCauseMessage() {
		return Messages.NotInitializedUsage_SOURCE;
	}

	@Override
	public String getDefaultPointMessage() {
		return Messages.NotInitializedUsage_USAGE;
	}
	
    @Override
    public IRuleEnforcer getEnforcer(ParameterizableMap params) {
        // The flag is read once, when the enforcer is created, and copied into a final local so
        // the anonymous class can return it.
        final boolean bReportOnAddressOfUsage = reportOnAddressOfUsage();
        return  new NotExplicitInitializedUsageRuleEnforcer( FAExtensions.getCfgLanguageTools().getDefaultValuesFactory(), params ) {

            @Override
            protected boolean isFunctionPointerType( IModelGeneralType type ) {
                return false;
            }

            @Override
            protected boolean reportOnAddressOfUsage() {
                return bReportOnAddressOfUsage;
            }

            @Override
            public IRuleDescriptor getDescriptor() {
                return NotExplicitInitializedUsageRule.this;
            }

        };
    }
    
    /**
     * Returns true in this class. A subclass that overrides it changes what every enforcer created
     * afterwards reports.
     */
    public boolean reportOnAddressOfUsage(){
        return true;
    }

	
    @Override
    public String[] getErrorMessagePatterns() {
        return new String[]{ Messages.NotInitializedUsage_MESSAGE };
    }
    
    @Override
    public String getTrackedVariablesMessage() {
        return Messages.NotInitializedUsage_VALUE;
    }
}
