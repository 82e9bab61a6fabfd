/*
 * Test enforcer for backward simulation that treats each entry into a method whose name contains
 * "trigger" as a suspicious point. When the matcher meets such a point while its state is active,
 * it records the method whose CFG holds that point and starts the violation search. The detector
 * then reports pattern 0 at each scope start belonging to that same method. _mainMethod is the
 * state the two inner classes share, so the matcher must run before the detector sees a scope
 * start.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.analyser.IMethodExitingGuide;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeStart;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardViolationDetector;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.HashSet;

public final class PathTesterBackwardRuleEnforcer extends BackwardSimulationBasedRuleEnforcer
{
  /**
   * Written by the matcher, read by the detector; null until a suspicious point has been met in an
   * active state.
   */
  private IModelMethod _mainMethod = null;

  public PathTesterBackwardRuleEnforcer( final ParameterizableMap model_, final IRuleDescriptor descriptor_ )
  {
    super(model_, descriptor_);
  }

  /**
   * @see BackwardSimulationBasedRuleEnforcer#createSuspiciousPointMatcher(RuleState)
   */
  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher( final RuleState state_ )
  {
    return new PathTesterSPMatcher( state_ );
  }

  /**
   * @see BackwardSimulationBasedRuleEnforcer#createViolationDetector(RuleState)
   */
  @Override
  protected ViolationDetector createViolationDetector( final RuleState state_ )
  {
    return new PathTesterViolationDetector( state_ );
  }

  @Override
  public IPresentationProvider getPresentationProvider( final IViolation violation_ )
  {
    // Presentation is built from an empty set and no further data.
    return new PredefinedPresentationProvider( violation_, new HashSet<>(), null );
  }

  /**
   * @see IRuleEnforcer#canBeSuspiciousPoint(IPathElement)
   */
  @Override
  public boolean canBeSuspiciousPointImpl( final IPathElement element_ )
  {
    if ( element_ instanceof MethodEntering )
    {
      final MethodEntering me = (MethodEntering)element_;

      // Only method entries qualify, and the test is a case-sensitive substring match, so
      // "retrigger" counts too.
      return me.getTargetMethod().getName().contains( "trigger" );
    }
    return false;
  }

  private final class PathTesterSPMatcher extends ForwardSuspiciousPointMatcher
  {
    protected PathTesterSPMatcher( final RuleState ruleState_ )
    {
      super(ruleState_);
    }

    @Override
    public void preInitialization( final IPathElement element_ )
    {
      if ( canBeSuspiciousPoint( element_ ) )
      {
        final RuleState state = getState();
        if ( state.isActive( this ) )
        {
          // Records the method of the CFG containing the call, not the called method.
          _mainMethod = element_.getCfgElement().getCfg().getMethod();
          state.activateViolationSearch();
        }
      }
    }
  }

  private final class PathTesterViolationDetector extends ForwardViolationDetector
  {

    PathTesterViolationDetector( final RuleState ruleState_ )
    {
      super(ruleState_);
      // The detector stays within entered methods and analyses every method.
      getPathBuildingEnvironment().setMethodExitingGuide( IMethodExitingGuide.DONT_EXIT );
      getPathBuildingEnvironment().setMethodAnalysisGuide( IMethodAnalysisGuide.ALL_METHODS );
    }

    @Override
    public void postSimulation( final IPathElement element_ )
    {
      if ( element_ instanceof IScopeStart )
      {
        // A scope start from any method other than the recorded one passes without a report.
        if ( _mainMethod.equals( element_.getCfgElement().getCfg().getMethod() ) )
        {
          violate( PathTesterBackwardRuleEnforcer.this, getDescriptor().getErrorMessagePatterns()[0] );
        }
      }
      // Base handling runs for every element, after the possible report.
      super.postSimulation( element_ );
    }

    @Override
    public boolean shouldProcessFurther()
    {
      // Processing stops once a canceling instruction is in effect.
      return !isCancelingInstruction();
    }
  }
}
