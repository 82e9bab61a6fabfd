/*
 * Decides whether precondition analysis steps into the callee of each method call on a flow path.
 * It asks MethodCallStrategy a series of questions in a fixed order. Reference-method calls are
 * entered, and code-model methods are entered when settings allow. Excluded methods are refused,
 * unlimited kinds are entered, and limited kinds are entered only within the depth cap. getPenalty
 * turns that yes or no into a path cost, and a yes for a limited call also records the entry on
 * the path's PreconditionRuleState.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine.rule.guide;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.common.Logger;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.PreconditionRuleState;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.MethodCallStrategy;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelReferenceMethod;

/** {@link IMethodAnalysisGuide} implementation used in Precondition Analysis */
public class PreconditionMethodAnalysisGuide implements IMethodAnalysisGuide {

  private MethodCallStrategy _methodCallStrategy;

  public PreconditionMethodAnalysisGuide(MethodCallStrategy methodCallStrategy) {
    _methodCallStrategy = methodCallStrategy;
  }

  /**
   * The comparison is inclusive, so with a limit depth of 2 a current limited stack size of 2
   * still permits one more entry.
   */
  private boolean canEnterToLimitedMethodCall(PreconditionRuleState ruleState) {
    int limitedMethodCallStackSize = ruleState.getLimitedEnteredMethodCallStackSize();
    return limitedMethodCallStackSize <= _methodCallStrategy.getLimitDepth();
  }

  public boolean enterToMethods(FlowPath path, MethodCallPathElement methodCallPathElement) {
    IModelMethod targetMethod = methodCallPathElement.getTargetMethod();
    boolean bTargetMethodIsReferenceMethod =
        UCfeFlags.testFlag(methodCallPathElement.getCfgElement(),
                           UCfeFlags.METHOD_REFERENCE_GENERATED_CODE) ||
            targetMethod instanceof IModelReferenceMethod;
    if (bTargetMethodIsReferenceMethod) {
      return true;
    }
    if (_methodCallStrategy.shouldEnterToCodeModelMethod() &&
        _methodCallStrategy.isCodeModelMethod(targetMethod)) {
      return true;
    }
    // Exclusion is checked only after the reference and code-model checks, so a pattern match
    // cannot block those two cases.
    if (_methodCallStrategy.matchNotEnteredMethod(targetMethod)) {
      return false;
    }

    // Every later check needs the precondition rule state, so any other state type is refused with
    // a warning rather than cast.
    if (!(path.getState() instanceof PreconditionRuleState)) {
      Logger.INSTANCE.warn("PreconditionMethodAnalysisGuide is used out of context of PreconditionRuleState");
      return false;
    }
    PreconditionRuleState ruleState = (PreconditionRuleState)path.getState();
    if (_methodCallStrategy.matchUnlimitedMethodCallEnter(methodCallPathElement, ruleState)) {
      return true;
    }
    // The depth check runs only after a kind match, and the state changes only when both hold.
    // Each repeated call for the same element, such as another getPenalty call, repeats that
    // change.
    if (_methodCallStrategy.matchLimitedMethodCallEnter(methodCallPathElement, ruleState) &&
        canEnterToLimitedMethodCall(ruleState)) {
      ruleState.enterToLimitedMethodCall();
      return true;
    }

    return false;
  }

  @Override
  public int getPenalty(FlowPath path, MethodCallPathElement methodCallPathElement) {
    // A refused call costs Integer.MAX_VALUE and an entered one costs nothing.
    if (enterToMethods(path, methodCallPathElement)) {
      return 0;
    } else {
      return Integer.MAX_VALUE;
    }
  }

  @Override
  public VirtualCallTargetsAnalysisType getVirtualCallTargetsAnalysisType(FlowPath path) {
    return VirtualCallTargetsAnalysisType.EXCLUSIVE_UNKNOWN_TARGETS;
  }

  @Override
  public boolean allowPathWithoutMethodEntering(FlowPath path, MethodCallPathElement methodCallPathElement) {
    return false;
  }

}
