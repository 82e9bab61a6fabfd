/*
 * Supplies the forward-direction pieces of a simulation-based rule enforcer: the direction is
 * fixed to FORWARD, and the rule engine, presentation provider and path length validator are all
 * built for forward simulation. Each FlowPath carries a minimal distance for violation completion
 * that two methods share. When a suspicious point is found, notifySuspiciousPointFound0 resets
 * that distance. As the path grows into an unknown call, the inner validator increases it and
 * compares the path's completion count with the maximum length.
 */
package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderFactory;
import com.ellelia.xtest.flowanalysis.analyser.IPathLengthValidator;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.PathDirection;
import com.ellelia.xtest.flowanalysis.analyser.PathGrowthEvent;
import com.ellelia.xtest.flowanalysis.analyser.PathLengthValidator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ForwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.ForwardRuleEngine;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleRunnerFactory;
import com.ellelia.xtest.flowanalysis.rules.RuleEngine;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.presentation.TransitionsTrackingSimulationPresentationProvider;
import com.ellelia.xtest.flowanalysis.rules.presentation.TwoPassesPresentationProvider;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

/**
 * The basis of forward rule enforcers.
 */
public abstract class ForwardRuleEnforcer extends SimulationBasedRuleEnforcer {
    /**
     * Constructor.
     *
     * @param ruleParameters
     *      table of rule parameters
     */
    protected ForwardRuleEnforcer(ParameterizableMap ruleParameters) {
        super(ruleParameters);
    }

    /**
     * Constructor.
     *
     * @param ruleParameters
     *      table of rule parameters
     * @param ruleDescriptor
     *      enforcer descriptor
     */
    protected ForwardRuleEnforcer(ParameterizableMap ruleParameters, IRuleDescriptor ruleDescriptor) {
        super(ruleParameters, ruleDescriptor);
    }

    /**
     * Declared final, so every subclass reports FORWARD and cannot switch direction.
     */
    @Override
    public final PathDirection getPathDirection() {
        return PathDirection.FORWARD;
    }

    @Override
    protected RuleEngine createRuleEngine(IPathBuilderFactory forwardPathBuilderFactory,
                                          IPathBuilderFactory backwardPathBuilderFactory,
                                          IRuleRunnerFactory ruleRunnerFactory) {
        // Both forward and backward builder factories are passed on, along with the enforcer's
        // environment, listener, time validator and both length validators, in the order the
        // ForwardRuleEngine constructor takes them.
        return new ForwardRuleEngine(this,
                                     ruleRunnerFactory,
                                     forwardPathBuilderFactory,
                                     backwardPathBuilderFactory,
                                     getPathBuildingEnvironment(),
                                     getPathBuilderListener(),
                                     getTimeValidator(),
                                     getPathCompleterPathLengthValidator(),
                                     getPathLengthValidator());
    }

    @Override
    protected IPresentationProvider createPresentationProvider(IViolation violation) {
        // The transitions-tracking provider records the violation under forward simulation
        // direction, and the two-pass wrapper drives it.
        return new TwoPassesPresentationProvider(new TransitionsTrackingSimulationPresentationProvider(
                violation,
                ForwardSimulationDirection.INSTANCE));
    }

    @Override
    protected IPathLengthValidator createPathLengthValidator(int maxPathLength,
                                                             PathBuildingInstruction pathLengthValidationInstruction) {
        // Returns the inner validator rather than the plain PathLengthValidator, so unknown-call
        // exits count toward the length limit.
        return new ForwardPathLengthValidator(maxPathLength, pathLengthValidationInstruction);
    }

    @Override
    protected void notifySuspiciousPointFound0(IControlFlowElement suspiciousPoint, FlowPath suspiciousPath) {
        // A null path, or an enforcer that reports unvalidated violations, leaves the path's
        // completion distance untouched.
        if (suspiciousPath != null && !reportUnvalidatedViolations()) {
            int minimalDistanceForViolationCompletion = suspiciousPoint.getCfg().getShortestDistance(suspiciousPoint);
            // Reset rather than increase, so the suspicious point's own shortest distance replaces
            // any distance the path had before.
            suspiciousPath.resetMinimalDistanceForViolationCompletion(minimalDistanceForViolationCompletion);
        }
    }

    /**
     * The instance of forward path validator that corrects path length for unknown call, when the path
     * goes across whole method body.
     */
    private final class ForwardPathLengthValidator extends PathLengthValidator {

        /**
         * Constructor.
         *
         * @param maxPathLength
         *      maximum amount of path elements
         * @param cancelInstruction
         *      path building instruction that is used when the path is too long
         */
        ForwardPathLengthValidator(int maxPathLength, PathBuildingInstruction cancelInstruction) {
            super(maxPathLength, cancelInstruction);
        }

        @Override
        public PathBuildingInstruction pathGrown(PathGrowthEvent event) {
            // Only a growth step that leaves into an unknown call point gets the extra accounting;
            // every other step uses the base check.
            if (event.exitedToUnknownCallPoint()) {
                //calculate how many nodes should be added to exit call
                IFlowPathElementPointer pointer = event.getLastAdded();
                IControlFlowElement cfe = pointer.getPathElement().getCfgElement();
                // If the last element is not a method call, control falls through to the base
                // validator.
                if (cfe instanceof IMethodCall) {
                    int additionalElementsForCompletion = cfe.getCfg().getShortestDistance(cfe);
                    // The CFG's shortest distance for the call is added on top of whatever
                    // distance the path already holds, so repeated unknown-call exits accumulate.
                    event.getPath().increaseMinimalDistanceForViolationCompletion(additionalElementsForCompletion);
                    // The comparison is strict: with a maximum of 50, a completion count of 51
                    // cancels the path and 50 does not.
                    if (event.getPath().getElementCountForCompletion() > _maximumPathLength) {
                        return _cancelInstruction;
                    }
                    // Returns here without calling the base validator, so this step is judged only
                    // by the completion count.
                    return PathBuildingInstruction.CONTINUE_PATH;
                }
            }
            return super.pathGrown(event);
        }
    }
}
