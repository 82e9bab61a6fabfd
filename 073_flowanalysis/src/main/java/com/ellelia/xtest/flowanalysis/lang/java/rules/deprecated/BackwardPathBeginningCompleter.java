/*
 * Confirms violations found on backward partial paths by extending each path further backward.
 * Extension stops at a method leader once the backward call stack is empty, and the completed path
 * must then be feasible. For each violation, completePath either checks feasibility directly or
 * registers a PickerTerminator on the shared depth-first builder. The terminator stops the build
 * at the first feasible completion and stores that completion on the violation. Confirmed
 * violations are returned and also reported to the rule enforcer.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.PathGrowthEvent;
import com.ellelia.xtest.flowanalysis.analyser.PathGrowthListener;
import com.ellelia.xtest.flowanalysis.analyser.ReusableDepthFirstPathBuilder;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.IPathBeginningCompleter;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcer;

import java.util.ArrayList;

/**
 * Path beginning completer that continues previously built path to the
 * beginning of an analysis graph or until it can check whether violation is
 * found starting from current path. Violation is a feasible path, therefore the search is stopped
 * at the first feasible path.
 */
public class BackwardPathBeginningCompleter implements IPathBeginningCompleter {
    /**
     * Shared by all violations: a terminator is added before each build and removed after it.
     */
    private ReusableDepthFirstPathBuilder _pathBuilder = null;

    private final RuleEnforcer _ruleEnforcer;

    private final PathFeasibilityChecker _pathFeasibilityChecker = new PathFeasibilityChecker();

    public BackwardPathBeginningCompleter(ReusableDepthFirstPathBuilder pathBuilder,
            RuleEnforcer ruleEnforcer) {
        _pathBuilder = pathBuilder;
        _ruleEnforcer = ruleEnforcer;
    }

    public ArrayList<IViolation> completePath(Violation[] violations, IPathBuilderListener[] listeners) {
        ArrayList<IViolation> result = new ArrayList<IViolation>();
        for (int i = 0; i < violations.length; ++i) {
            // Violations whose path cannot be completed feasibly are dropped from the result and
            // not reported.
            if (completePath(violations[i])) {
                result.add(violations[i]);
                _ruleEnforcer.notifyViolationFound(violations[i]);
            }
        }
        return result;
    }

    private boolean completePath(Violation violation) {
        _PATH_CONTINUATION_PROFILER.start();

        try {
            FlowPath flowPath = violation.getPath().getFlowPath();

            // A path that already starts at a method leader with an empty backward call stack
            // needs no extension, so only its feasibility decides.
            if (!shouldPickFurther(flowPath)) {
                return _pathFeasibilityChecker.isFeasible(flowPath);
            }

            PickerTerminator terminator = new PickerTerminator(violation);

            _pathBuilder.addPathGrowthListener(terminator);
            _pathBuilder.buildPaths(flowPath, EmptyProgressMonitor.getInstance());
            // The builder is reused for the next violation, so this terminator must not stay
            // registered.
            _pathBuilder.removePathGrowthListener(terminator);

            return terminator.isTerminated();
        }
        finally {
            _PATH_CONTINUATION_PROFILER.stop();
        }
    }

    private static boolean shouldPickFurther(FlowPath path) {
        // While the backward call stack is non-empty, extension continues regardless of the first
        // element.
        if (!path.getBackwardContext().getCallStack().isEmpty())
            return true;

        IPathElement pathElement = path.getFirstElementPointer().getPathElement();
        IControlFlowElement cfe = pathElement.getCfgElement();

        return !UControlFlowElement.isMethodLeader(cfe);
    }

    private final class PickerTerminator extends PathGrowthListener {
        private boolean _bTerminated = false;
        private final Violation _violation;

        PickerTerminator(Violation violation) {
            _violation = violation;
        }

        public PathBuildingInstruction pathGrown(PathGrowthEvent event) {
            FlowPath path = event.getPath();
            if (!shouldPickFurther(path)) {
                if (!_pathFeasibilityChecker.isFeasible(path)) {
                    // Infeasible completions are cancelled so that the builder can try other
                    // backward branches.
                    return PathBuildingInstruction.CANCEL_PATH_INFEASIBLE;
                }

                // The original violation path forms the tail of the extended path, so its first
                // element sits at the extended size minus the original size. For example, a
                // 12-element completion grown from a 5-element path puts it at index 7.
                IFlowPathElementPointer originElement = path.getElementPointer(path.getSize()
                        - _violation.getPath().getFlowPath().getSize());
                _violation.setCompletedPath(FinishedFlowPath.create(_violation.getPath(), path), originElement);
                _bTerminated = true;
                // Only the first feasible completion is kept, because FINISH_BUILDING ends the
                // search.
                return PathBuildingInstruction.FINISH_BUILDING;
            }
            else
                return PathBuildingInstruction.CONTINUE_PATH;
        }

        boolean isTerminated() {
            return _bTerminated;
        }
    }

    /**
     * Times each completion, covering both the direct feasibility check and the full backward
     * build.
     */
    private static final PerformanceMeter _PATH_CONTINUATION_PROFILER = UProfiler.getMeter("Path continuation");
}
