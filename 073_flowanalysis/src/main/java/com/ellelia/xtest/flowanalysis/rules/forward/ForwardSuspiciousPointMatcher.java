package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.flowanalysis.rules.ITransferProvider;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.SuspiciousPointMatcher;

/**
 * Seek for violation cause and report violation if other one already is found.
 *
 * This matcher is for forward rules.
 */
public class ForwardSuspiciousPointMatcher
    extends SuspiciousPointMatcher {

    /**
     * Constructor.
     *
     * @param state rule state
     */
    public ForwardSuspiciousPointMatcher(SimulationBasedRuleEnforcer.RuleState state) {
        super(state);
    }

    @Override
    public final ITransferProvider getTransferProvider() {
        // Matchers for forward rules must copy tracked regions forward, so this cannot be
        // overridden.
        return ForwardTransferProvider.INSTANCE;
    }

    @Override
    protected String getPointDescription() {
        // "CP" means a violation was found, "C" means only a suspicious point was found, and "N"
        // means neither.
        return hasViolation() ? "CP" : (suspiciousPointFound() ? "C" : "N");
    }
}
