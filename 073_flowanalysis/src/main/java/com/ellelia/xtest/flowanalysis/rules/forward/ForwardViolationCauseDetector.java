package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationInformation;

/**
 * Implements search of violation cause node.
 */
public abstract class ForwardViolationCauseDetector
    extends ForwardViolationDetector {

    /**
     * Constructor.
     *
     * @param state current analysis state
     */
    protected ForwardViolationCauseDetector(SimulationBasedRuleEnforcer.RuleState state) {
        super(state);
    }

    @Override
    public void postSimulation(IPathElement element) {
        // The check runs after the element is simulated, so the element's effects are already
        // applied when the cause is tested.
        if (suspiciousPointFound(element)) {
            getState().activateViolationSearch();
        }
    }

    @Override
    public PresentationInformation getPresentation() {
        // "C" marks the element where this detector found the cause: its simulation activated the
        // violation search, so the state's listener is no longer this detector.
        String sPointDescription = hasViolation() ? "CP" : (violationCauseFound() ? "C" : "N");
        return new PresentationInformation(sPointDescription, getPresentationTrackedSet());
    }

    @Override
    public boolean shouldProcessFurther() {
        // Always true, so the path keeps going after a cause is found and can reach the violation
        // point.
        return true;
    }

    /**
     * Checks if current element looks like violation cause.
     *
     * @param element flow path element to check
     * @return true when violation cause is found
     */
    protected abstract boolean suspiciousPointFound(IPathElement element);

    /**
     * Checks if the violation search was started, so that the state's listener is no longer this
     * listener.
     *
     * @return true when the violation cause was found
     */
    protected boolean violationCauseFound() {
        // Relies on equals of the state's rule listener; true whenever it is not this detector.
        return !getState().getRuleListener().equals(this);
    }
}
