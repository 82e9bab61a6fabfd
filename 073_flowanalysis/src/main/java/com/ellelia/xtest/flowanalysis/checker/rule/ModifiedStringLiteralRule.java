/*
 * Defines the modified string literal rule as a CompositeRule. Each message getter returns a fixed
 * constant from Messages, and getEnforcer builds a new ModifiedStringLiteralRuleEnforcer on every
 * call. That enforcer is given the parameter map and this rule.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.CompositeRule;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.ModifiedStringLiteralRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class ModifiedStringLiteralRule extends CompositeRule {

    public ModifiedStringLiteralRule(String sAnalyzerId, IRuleDescription ruleDescription) {
        super(sAnalyzerId, ruleDescription);
    }

    @Override
    public String getDefaultCauseMessage() {
        return Messages.MODIFIED_STRING_LITERAL_CAUSE;
    }

    @Override
    public String getDefaultPointMessage() {
        return Messages.MODIFIED_STRING_LITERAL_POINT;
    }
    
    @Override
    public String[] getErrorMessagePatterns() {
        return new String[]{ Messages.MODIFIED_STRING_LITERAL_MESSAGE };
    }
    
    @Override
    protected String getTrackedVariablesMessage() {
        return Messages.MODIFIED_STRING_LITERAL_TRACKED_VAR;
    }
    
    @Override
    public IRuleEnforcer getEnforcer(ParameterizableMap params) {
        // The rule passes itself, so the enforcer can reach this rule's description and messages.
        return new ModifiedStringLiteralRuleEnforcer(params,this);
    }

}
