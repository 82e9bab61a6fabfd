/*
 * Reports no-except methods from which an exception can escape. Suspicious points are method
 * leaders whose method carries the flag bit tested in isNoExcept. When such a point is active, the
 * matcher sets the path-building guides and switches on violation search. A single listener checks
 * each finished path that has no finishing indicator and asks the exception-handling context for
 * the type thrown on leaving the method. If there is one, it queues a violation on a cut copy of
 * the path. postBuildPaths reports the queued violations that the comparer does not mark
 * removable, empties the queue, and only then runs the superclass step.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.analyser.IMethodExitingGuide;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.SuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.forward.JustDontCancelForwardViolationDetector;
import com.ellelia.xtest.flowanalysis.util.UViolationComparer;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports methods marked as no-except from which an exception can escape.
 * Violations are collected when paths finish and reported after all paths
 * have been built, skipping those that can be removed as duplicates.
 */
public class NoExceptRuleEnforcer extends ForwardRuleEnforcer {

  /**
   * One listener per enforcer, returned by getPathBuilderListener for all paths; it appends to
   * _violations, so both fields share the enforcer's lifetime.
   */
  private NoExceptBuilderListener   _pathBuilderListener = new NoExceptBuilderListener();
  /**
   * Filled by the listener while paths are built and drained in postBuildPaths; protected, so
   * subclasses can read or add entries.
   */
  protected List<IViolation>        _violations          = new ArrayList<IViolation>();

  //--------------------------------------------------------------------------

  public NoExceptRuleEnforcer( ParameterizableMap params, IRuleDescriptor descriptor )
  {
    super( params, descriptor );
  }

  //--------------------------------------------------------------------------

  @Override
  protected void postBuildPaths()
  {
    // remove unreal violations from recorded violations
    int index = -1;
    for( IViolation violation : _violations ) {
      // index is advanced before the check, so it always equals the position of violation in
      // _violations; for example, the third entry is compared against the whole list with index 2.
      index++;
      if( UViolationComparer.canViolationBeRemoved( violation, _violations, index ) ) {
        // ok violation can be removed
      }
      else {
        reportViolation( violation );
      }
    }
    // Cleared after reporting, so violations from this build are not seen again by a later
    // postBuildPaths call.
    _violations.clear();

    // do the super thing handling violations
    super.postBuildPaths();
  }

  //--------------------------------------------------------------------------

  private boolean isNoExcept( IControlFlowElement element )
  {
    // method flag bit for no-except methods
    return (element.getCfg().getMethod().getFlags() & 0x2000000000000L) != 0L;
  }

  //--------------------------------------------------------------------------

  @Override
  public boolean canBeSuspiciousPointImpl( IPathElement pe )
  {
    IControlFlowElement element = pe.getCfgElement();
    // Both tests must pass: the element must be an interesting method leader, and its method must
    // have the no-except flag bit set.
    return UControlFlowElement.isInterestingMethodLeader( element ) && isNoExcept( element );
  }

  //--------------------------------------------------------------------------

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher( RuleState ruleState )
  {
    // A custom matcher replaces the default, so that activation also sets the path-building
    // guides.
    return new NoExceptSPMatcher( ruleState );
  }

  //--------------------------------------------------------------------------

  private final class NoExceptSPMatcher extends ForwardSuspiciousPointMatcher {

    //------------------------------------------------------------------------

    protected NoExceptSPMatcher( RuleState ruleState )
    {
      super( ruleState );
    }

    //------------------------------------------------------------------------

    @Override
    public boolean preSimulation( IPathElement pathElement )
    {
      RuleState state = getState();
      if( state.isActive( this ) ) {
        // The guides are changed only while this matcher's state is active, right before violation
        // search starts; they control how paths leave the method and which called methods are
        // analysed.
        getPathBuildingEnvironment().setMethodExitingGuide( IMethodExitingGuide.DONT_EXIT );

        getPathBuildingEnvironment().setMethodAnalysisGuide( IMethodAnalysisGuide.ALL_METHODS );
        state.activateViolationSearch();
      }
      // The superclass simulation runs whether or not the state was active, and its result is
      // returned unchanged.
      return super.preSimulation( pathElement );
    }
  }

  //--------------------------------------------------------------------------

  @Override
  public IPathBuilderListener getPathBuilderListener()
  {
    return _pathBuilderListener;
  }

  //--------------------------------------------------------------------------

  @Override
  protected ViolationDetector createViolationDetector( RuleState ruleState )
  {
    // This detector adds no rule logic of its own; in this rule, violations are created by the
    // builder listener and not by a violate call.
    return new JustDontCancelForwardViolationDetector( ruleState );
  }

  //--------------------------------------------------------------------------

  private class NoExceptBuilderListener extends PathBuilderListener {

    @Override
    public void pathFinished( FinishedFlowPath fpath )
    {
      // The superclass bookkeeping runs first, for every finished path.
      super.pathFinished( fpath );
      // Paths that carry a finishing indicator are ignored entirely.
      if( fpath.getFinishingIndicator() == null ) {
        // path ended without a finishing indicator; check whether an exception leaves the method
        IModelGeneralType thrownType =
            fpath.getFlowPath().getForwardContext().getEHContext().exitMethod().getCurrentThrownType();
        // A non-null thrown type after exitMethod means an exception is still propagating when the
        // method is left.
        if( thrownType != null ) {
          // The violation is attached to a cut copy of the flow path, wrapped in a new
          // FinishedFlowPath, not to fpath itself.
          FlowPath flowPath = FlowPath.getCutFlowPath( fpath.getFlowPath() );
          FinishedFlowPath cutPath = new FinishedFlowPath( flowPath );

          // The name is taken from the method of the first path element, the one where the path
          // began, and fills the first placeholder of the rule's first message pattern.
          String methodName = fpath.getFlowPath().getFirstPathElement().getCfgElement().getCfg().getMethod().getName();
          String message = UFormat.format( getDescriptor().getErrorMessagePatterns()[0], new Object[] { methodName } );
          // The violation is queued rather than reported at once, so postBuildPaths can drop
          // removable ones after all paths are known.
          _violations.add( new Violation( cutPath, NoExceptRuleEnforcer.this, message ) );
        }
      }
    }
  }

  //--------------------------------------------------------------------------

  @Override
  public IPresentationProvider getPresentationProvider( IViolation violation )
  {
    // The presentation is built from the violation alone, with both extra arguments null.
    return new PredefinedPresentationProvider( violation, null, null );
  }
}
