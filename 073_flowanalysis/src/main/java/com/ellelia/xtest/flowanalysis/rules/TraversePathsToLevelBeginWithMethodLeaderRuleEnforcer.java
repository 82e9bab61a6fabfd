/*
 * Runs a forward rule that changes path building at the leader of a method with a source location.
 * From there the path never leaves that method, and it enters called methods only down to a depth
 * read from the analysisDepth parameter. The matcher installs both guides and turns on violation
 * search. The guide compares the call-stack depth against the stored level.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.analyser.IMethodExitingGuide;
import com.ellelia.xtest.flowanalysis.analyser.UMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public abstract class TraversePathsToLevelBeginWithMethodLeaderRuleEnforcer extends
    ForwardRuleEnforcer {

  private final int _level;
  private static final int DEFAULT_ANALYSIS_DEPTH = 0;
  public static final String ANALYSIS_DEPTH = "analysisDepth";

  protected TraversePathsToLevelBeginWithMethodLeaderRuleEnforcer(
    ParameterizableMap parameters,
    IRuleDescriptor descriptor) {
    super(parameters, descriptor);
    int level = DEFAULT_ANALYSIS_DEPTH;
    // A missing or non-numeric value makes Integer.parseInt throw NumberFormatException. The depth
    // then stays at the default 0 and a warning is logged. Negative numbers are kept as given.
    String sAnalysisDepth = parameters.getStringValue(ANALYSIS_DEPTH);
    try {
      level = Integer.parseInt(sAnalysisDepth);
    } catch (NumberFormatException e) {
      Logger.getParasoftLogger().warn("Analysis depth not defined. Setting default value " + level);
    }

    _level = level;
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////////////
  // implementation

  @Override
  protected final SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState state) {
    return new TraverseAllPathsBeginWithMethodLeaderSPMatcher(state);
  }

  private final class TraverseAllPathsBeginWithMethodLeaderSPMatcher extends
      ForwardSuspiciousPointMatcher {

    protected TraverseAllPathsBeginWithMethodLeaderSPMatcher(RuleState ruleState) {
      super(ruleState);
    }

    @Override
    public boolean preSimulation(IPathElement element) {
      IControlFlowElement cfgElement = element.getCfgElement();
      // An element that is not a method leader, or has no source location, goes straight to the
      // base matcher and the guides are left unchanged.
      if (!UControlFlowElement.isMethodLeader(cfgElement) || cfgElement.getSourceLocation() == null) {
        return super.preSimulation(element);
      }
      RuleState state = getState();
      // The guides are set only while this matcher is active in the rule state. The base
      // preSimulation still runs in either case.
      if (state.isActive(this)) {
        getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.DONT_EXIT);
        getPathBuildingEnvironment().setMethodAnalysisGuide(new AllMethodsToLevelMethodAnalysisGuide());

        state.activateViolationSearch();
      }
      return super.preSimulation(element);
    }
  }

  private final class AllMethodsToLevelMethodAnalysisGuide implements IMethodAnalysisGuide {
    private int calculateCurrentLevel(FlowPath path) {
      // The level is the call-stack size minus two, so a stack of 2 gives level 0. With depth 1,
      // calls at that level are entered (0 < 1), but at a stack of 3 they are not (1 < 1 fails).
      return path.getSimulationState().getEnvironment().getCallsStackVariables().size() - 1 - 1;
    }

    @Override
    public int getPenalty(FlowPath path, MethodCallPathElement methodCallPathElement) {
      boolean shouldEnter = (methodCallPathElement instanceof MethodEntering)
          && calculateCurrentLevel(path) < _level;
      return UMethodAnalysisGuide.getPenalty(shouldEnter);
    }

    @Override
    public VirtualCallTargetsAnalysisType getVirtualCallTargetsAnalysisType(FlowPath path) {
      return VirtualCallTargetsAnalysisType.EXCLUSIVE_UNKNOWN_TARGETS;
    }

    @Override
    public boolean allowPathWithoutMethodEntering(FlowPath path,
                                                  MethodCallPathElement methodCallPathElement) {
      // A taken call must go into the method; paths that skip the entry are refused.
      return false;
    }

    @Override
    public boolean enterToMethods(FlowPath path, MethodCallPathElement methodCallPathElement) {
      return true;
    }
  }

}
