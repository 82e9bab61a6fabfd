/*
 * Decides, for a path reaching a method call, how costly entering the callee is, using the rule
 * listener carried in the path's RuleState. A callee marked with the force-analysis model property
 * costs nothing; otherwise the listener's own yes/no answer is turned into a penalty, and when it
 * has none the callee's complexity is used. Virtual call handling also comes from the listener,
 * while every call may be entered and no path may skip entering.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.analyser.PathProcessingException;
import com.ellelia.xtest.flowanalysis.analyser.UMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.IMethodInfo;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.models.ModelAspectId;

public class ViolationSearchMethodAnalysisGuide implements IMethodAnalysisGuide {
	protected ViolationSearchMethodAnalysisGuide() {
	}
	/**
	 * The meter is stopped in the finally block, so timing ends also on the early return of 0 and
	 * on errors; any runtime failure is rethrown with the path and the call attached.
	 */
	public int getPenalty(FlowPath path, MethodCallPathElement methodCallPathElement) {
		int iProcessPenalty;
		_PERFORMANCE_METER.start();
		try {
			RuleState ruleState = (RuleState)path.getState();
			RuleListener ruleListener = ruleState.getRuleListener();
			if (shouldForceAnalysis(methodCallPathElement, ruleListener.getMethodInfoProvider())) {
				return 0;
			}
			else {
				// A null answer means the listener gives no verdict, so the target method's
				// complexity serves as the penalty.
				Boolean ruleGuide = ruleListener.shouldProcessMethodBody();
				if (ruleGuide != null) {
					iProcessPenalty = UMethodAnalysisGuide.getPenalty(ruleGuide);
				}
				else {
					IMethodInfo targetMethodInfo = ruleListener.getMethodInfoProvider().getMethodInfo(methodCallPathElement.getTargetMethod());
					iProcessPenalty = targetMethodInfo.getComplexity();
				}
			}
		} catch (RuntimeException e) {
			throw new PathProcessingException("Method analysis guide error. Method call: " + methodCallPathElement, path, e);
		} finally {
			_PERFORMANCE_METER.stop();
		}

		return iProcessPenalty;
	}

	public VirtualCallTargetsAnalysisType getVirtualCallTargetsAnalysisType(FlowPath path) {
		RuleState ruleState = (RuleState)path.getState();
		return ruleState.getRuleListener().getVirtualCallTargetsAnalysisType();
	}

	public boolean allowPathWithoutMethodEntering(FlowPath path, MethodCallPathElement methodCall) {
		return false;
	}

    public boolean enterToMethods(FlowPath path, MethodCallPathElement methodCall) {
        return true;
    }

	/**
	 * False when the call has no resolved target method, so such calls are judged by the listener.
	 */
	private static boolean shouldForceAnalysis(MethodCallPathElement methodCallPathElement, IMethodInfoProvider methodInfoProvider) {
		IModelMethod targetMethod = methodCallPathElement.getTargetMethod();
		return targetMethod != null && methodInfoProvider.getModelProperty(targetMethod, ModelAspectId.FORCEANALYSIS_METHOD) != null;
	}

	private static final PerformanceMeter _PERFORMANCE_METER = UProfiler.getMeter("Violation search method analysis guide"); //$NON-NLS-1$
}
