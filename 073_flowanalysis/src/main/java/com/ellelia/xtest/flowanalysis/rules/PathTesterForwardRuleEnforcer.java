/*
 * Test enforcer for forward simulation that starts the violation search at every method leader. It
 * reports each entry into a method whose name contains "trigger". The matcher activates the search
 * in preSimulation while its state is active. The detector stays inside entered methods, analyses
 * all of them, and hands each such entry to violateAndContinue as a PathTesterViolationTransition.
 * When applied, the transition builds a Violation from a clone of the current path. It stores that
 * violation in the rule listener's check result of the state it is given and, when present, of its
 * own state.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.analyser.IMethodExitingGuide;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardViolationDetector;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.HashSet;

public final class PathTesterForwardRuleEnforcer extends ForwardRuleEnforcer
{

  public PathTesterForwardRuleEnforcer( final ParameterizableMap model_, final IRuleDescriptor descriptor_ )
  {
    super(model_, descriptor_);
  }

  /**
   * @see ForwardRuleEnforcer#createSuspiciousPointMatcher(RuleState)
   */
  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher( final RuleState state_ )
  {
    return new PathTesterSPMatcher( state_ );
  }

  /**
   * @see ForwardRuleEnforcer#createViolationDetector(RuleState)
   */
  @Override
  protected ViolationDetector createViolationDetector( final RuleState state_ )
  {
    return new PathTesterViolationDetector( state_ );
  }

  @Override
  public IPresentationProvider getPresentationProvider( final IViolation violation_ )
  {
    return new PredefinedPresentationProvider( violation_, new HashSet<>(), null );
  }

  /**
   * @see UControlFlowElement#isMethodLeader
   * @see IRuleEnforcer#canBeSuspiciousPoint(IPathElement)
   */
  @Override
  public boolean canBeSuspiciousPointImpl( final IPathElement element_ )
  {
    // Any element that leads a method in the CFG can start a search.
    return UControlFlowElement.isMethodLeader( element_.getCfgElement() );
  }

  private final class PathTesterSPMatcher extends ForwardSuspiciousPointMatcher
  {

    protected PathTesterSPMatcher( final RuleState ruleState_ )
    {
      super(ruleState_);
    }

    @Override
    public boolean preSimulation( final IPathElement element_ )
    {
      // The search starts only while this matcher's state is active; the base preSimulation runs
      // in every case and its result is returned.
      if ( canBeSuspiciousPoint( element_ ) )
      {
        final RuleState state = getState();
        if ( state.isActive( this ) )
        {
          state.activateViolationSearch();
        }
      }
      return super.preSimulation( element_ );
    }
  }

  private final class PathTesterViolationDetector extends ForwardViolationDetector
  {

    PathTesterViolationDetector( final RuleState ruleState_ )
    {
      super(ruleState_);
      getPathBuildingEnvironment().setMethodExitingGuide( IMethodExitingGuide.DONT_EXIT );
      getPathBuildingEnvironment().setMethodAnalysisGuide( IMethodAnalysisGuide.ALL_METHODS );
    }

    @Override
    public boolean preSimulation( final IPathElement element_ )
    {
      if ( element_ instanceof MethodEntering )
      {
        final MethodEntering me = (MethodEntering)element_;
        // Same case-sensitive substring test as in the backward tester.
        if ( me.getTargetMethod().getName().contains( "trigger" ) )
        {
          // The report is handed over as a transition object whose apply method builds the
          // violation.
          violateAndContinue( new PathTesterViolationTransition( getState(), PathTesterForwardRuleEnforcer.this,
              getDescriptor().getErrorMessagePatterns()[0] ) );
        }
      }
      return super.preSimulation( element_ );
    }

    @Override
    public boolean shouldProcessFurther()
    {
      // Processing stops once a canceling instruction is in effect.
      return !isCancelingInstruction();
    }
  }

  /**
   * Non-static so apply can name the enclosing enforcer as the violation's owner.
   */
  private class PathTesterViolationTransition extends RuleListener.ViolationTransition
  {
    private final String _sMessage;

    private static final long serialVersionUID =
                                                1L;

    protected
    PathTesterViolationTransition(
        final RuleState ruleState_,
        final IRuleEnforcer enforcer_,
        final String sMessage_ )
    {
      super(ruleState_, enforcer_);
      this._sMessage = sMessage_;
    }

    @Override
    public
    void
    apply( final RuleState ruleState_ )
    {
      final FinishedFlowPath finishedPath = new FinishedFlowPath( ruleState_.getPath().clone() );
      // The cloned flow path's violation beginning pointer becomes the start of the reported
      // violation.
      final Violation v = new Violation( finishedPath, finishedPath.getFlowPath().getViolationBeginningPointer(),
          PathTesterForwardRuleEnforcer.this, this._sMessage, 'P' );
      ruleState_.getRuleListener().getViolationCheckResult().setViolation( v );
      final RuleState state = getState();
      // The transition's own state, when not null, receives the same Violation object read back
      // from the state passed to apply.
      if ( null != state )
      {
        state.getRuleListener().getViolationCheckResult().setViolation(
            (Violation)ruleState_.getRuleListener().getViolationCheckResult().getViolation() );
      }
    }

    @Override
    protected String getErrorMessage()
    {
      return this._sMessage;
    }
  }
}
