/*
 * Decides whether flow analysis steps into a method call on a path, using a MethodCallStrategy for
 * the matching rules and the path's PreconditionRuleState for the limited-entry count.
 * enterToMethods checks in order: code-model methods, excluded methods, the state type, unlimited
 * kinds, then limited kinds within the depth limit. getPenalty turns the same decision into 0 or
 * the largest int, paths may never skip a call, and virtual calls always use exclusive unknown
 * targets.
 */
package com.ellelia.xtest.flowanalysis.precondition.rule.guide;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.api.dumping.Logger;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.precondition.rule.PreconditionRuleState;
import com.ellelia.xtest.flowanalysis.precondition.rule.method.MethodCallStrategy;
import com.ellelia.xtest.flowanalysis.rules.State;
import com.ellelia.xtest.language.api.IModelMethod;

public class PreconditionMethodAnalysisGuide implements IMethodAnalysisGuide {
  private MethodCallStrategy _methodCallStrategy;

  public PreconditionMethodAnalysisGuide( MethodCallStrategy methodCallStrategy ) {
    _methodCallStrategy = methodCallStrategy;
  }

  private boolean canEnterToLimitedMethodCall( PreconditionRuleState ruleState ) {
    int limitedMethodCallStackSize = ruleState.getLimitedEnteredMethodCallStackSize();
    // Uses <= so a call is still allowed when the count equals the limit: with a limit of 2, a
    // state whose count is 2 passes.
    return limitedMethodCallStackSize <= _methodCallStrategy.getLimitDepth();
  }

  @Override
  public boolean enterToMethods( FlowPath path, MethodCallPathElement methodCallPathElement ) {
    final IModelMethod targetMethod = methodCallPathElement.getTargetMethod();
    // Checked first, so when the settings allow it a code-model method is entered even if it also
    // matches an excluded pattern.
    if( _methodCallStrategy.shouldEnterToCodeModelMethod()
        && _methodCallStrategy.isCodeModelMethod( targetMethod ) ) {
      return true;
    }
    if( _methodCallStrategy.matchNotEnteredMethod( targetMethod ) ) {
      return false;
    }
    final State state = path.getState();
    if( !(state instanceof PreconditionRuleState) ) {
      Logger.INSTANCE.warn( "PreconditionMethodAnalysisGuide is used out of context of PreconditionRuleState" ); //$NON-NLS-1$
      return false;
    }
    PreconditionRuleState ruleState = (PreconditionRuleState)path.getState();
    // Unlimited kinds are tried before limited ones, so a call matching both is entered without
    // touching the limited count.
    if( _methodCallStrategy.matchUnlimitedMethodCallEnter( methodCallPathElement, ruleState ) ) {
      // enter to method call
      return true;
    }
    else if( _methodCallStrategy.matchLimitedMethodCallEnter( methodCallPathElement, ruleState )
        && canEnterToLimitedMethodCall( ruleState ) ) {
      // increment limited count and enter to method
      ruleState.enterToLimitedMethodCall();
      return true;
    }
    return false;
  }

  @Override
  public int getPenalty( FlowPath path, MethodCallPathElement problematicMethodCall ) {
    // Because this calls enterToMethods, a limited match here also updates the rule state just as
    // an entry would.
    return enterToMethods( path, problematicMethodCall ) ? 0 : Integer.MAX_VALUE;
  }

  @Override
  public boolean allowPathWithoutMethodEntering( FlowPath currentPath, MethodCallPathElement problematicMethodCall ) {
    return false;
  }

  @Override
  public VirtualCallTargetsAnalysisType getVirtualCallTargetsAnalysisType( FlowPath flowPath ) {
    return VirtualCallTargetsAnalysisType.EXCLUSIVE_UNKNOWN_TARGETS;
  }
}
