/*
 * Reports region-propagation violations in two passes over the same path. On the normal pass, the
 * detector groups regions into tracked sets through track, and each set remembers the pointer of
 * the element that caused it. When a violation is found, violateAndRunRegionPropagationSimulation
 * stores the cause element and expression name in _trackPresentationInfo and re-simulates the path
 * from its first element with a fresh rule state and detector. During that nested run, only the
 * matching cause is tracked, region names are saved on each simulated element, and the matching
 * violation is built with RegionPropagationComments and stored back into _trackPresentationInfo.
 * The outer detector then reports that violation and resets the field to _EMPTY, so the info is
 * shared through the enclosing enforcer and must be restored after each nested run.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.checker.RegionPropagationComments;
import com.ellelia.xtest.flowanalysis.checker.RegionPropagationCommentsProvider;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.presentation.RegionPropagationPathSimulator;
import com.ellelia.xtest.flowanalysis.rules.presentation.Util;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.Collection;
import java.util.function.Predicate;

abstract public class RegionPropagationTraverseAllRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  /**
   * Shared by every detector this enforcer creates; any value other than _EMPTY means a nested
   * presentation run is in progress.
   */
  private TrackPresentationInfo _trackPresentationInfo = TrackPresentationInfo._EMPTY;

  protected RegionPropagationTraverseAllRuleEnforcer( ParameterizableMap parameters, IRuleDescriptor descriptor ) {
    super( parameters, descriptor );
  }

  protected abstract String[] getTrackedVariableMessages();

  @Override
  protected abstract RegionPropagationTraverseAllVD createViolationDetector( RuleState state );

  /**
   * Returns true if this enforcer is in the process of creating
   * a region propagation presentation and not reporting a violation.
   */
  protected boolean shouldTrackPresentation() {
    // TrackPresentationInfo does not override equals, so this is a reference check against the
    // _EMPTY instance, not a comparison of field values.
    return !TrackPresentationInfo._EMPTY.equals( _trackPresentationInfo );
  }

  /**
   * Precondition: call only while shouldTrackPresentation is true, because under _EMPTY the cause
   * element field is null.
   */
  protected boolean causeElementOfTrackPresentationInfoIsEqual( IPathElement causeElement ) {
    return _trackPresentationInfo._causeElement.equals( causeElement );
  }

  /**
   * As an inner class it reads and writes the enclosing _trackPresentationInfo, so the same
   * detector class serves both the reporting pass and the nested presentation pass.
   */
  public class RegionPropagationTraverseAllVD extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    public RegionPropagationTraverseAllVD( RuleState state ) {
      super( state );
    }

    @Override
    public void postSimulation( IPathElement element ) {
      super.postSimulation( element );

      // Only in the nested pass are region names recorded on each element after it is simulated,
      // which builds the propagation trail shown with the violation.
      if ( shouldTrackPresentation() ) {
        saveTrackedRegionInfo( element );
      }
    }

    protected void saveTrackedRegionInfo( IPathElement element ) {
      saveTrackedRegionNamesOnPathElement( element );
    }

    /**
     * In the nested pass, a newly filled set also starts propagation tracking in the rule state;
     * in the reporting pass, grouping the regions is enough.
     */
    protected void onTrackFinished( TrackedSet trackedSet ) {
      if ( shouldTrackPresentation() ) {
        getState().startTrackingRegionPropagations( trackedSet );
      }
    }

    /**
     * @see #track(com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer, Region...)
     */
    protected TrackedSet track( Collection<Region> regions ) {
      Region[] aRegions = regions.toArray( new Region[regions.size()] );
      return track( aRegions );
    }

    /**
     * @see #track(com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer, Region...)
     */
    protected TrackedSet track( Region... regions ) {
      // Without an explicit pointer, the cause is the element that is currently last on the path.
      return track( getPath().getLastElementPointer(), regions );
    }

    /**
     * Tracks regions and builds presentation if the task is to build presentation for causeElement
     * cause element is found by {@link #causeElementOfTrackPresentationInfoIsEqual} method.
     *
     * @param causePointer
     * @param regions
     * @return the tracked set
     */
    protected TrackedSet track( IFlowPathElementPointer causePointer, Region... regions ) {

      // In the nested pass, only the cause element saved from the reporting pass may create or
      // return a set; every other call gets null, so callers must allow for a null result there.
      if ( shouldTrackPresentation() ) {
        if ( !causeElementOfTrackPresentationInfoIsEqual( causePointer.getPathElement() ) ) {
          return null;
        }
      }

      // If any region is already grouped, its set is reused, with regions checked in argument
      // order; that set keeps its first cause pointer, and the other regions passed here are not
      // added to it.
      TrackedSet trackedSet = getFirstContainsTrackedSet( regions );
      if ( trackedSet != null ) {
        return trackedSet;
      }

      // Otherwise every region goes into the first empty set the rule state hands out, together
      // with the cause pointer.
      trackedSet = getState().getFirstEmptyTrackedSet();
      for ( Region region : regions ) {
        trackedSet.add( region );
      }
      trackedSet.addValue( CAUSE_POINTER, causePointer );
      onTrackFinished( trackedSet );
      return trackedSet;
    }

    protected TrackedSet getFirstContainsTrackedSet( Region... regions ) {
      for ( Region region : regions ) {
        TrackedSet trackedSet = getState().getFirstContainsTrackedSet( region );
        if ( trackedSet != null ) {
          return trackedSet;
        }
      }
      return null;
    }

    protected IFlowPathElementPointer getCauseElement( TrackedSet trackedSet ) {
      // Sets not made by track carry no cause pointer, so the current last element is used as the
      // cause.
      Object causeValue = trackedSet.getValue( CAUSE_POINTER );
      if ( !( causeValue instanceof IFlowPathElementPointer ) ) {
        return getPath().getLastElementPointer();
      }
      return (IFlowPathElementPointer)causeValue;
    }


    protected void violateAndRunRegionPropagationSimulation( String sExprName, IViolationMessageCreator messageCreator, Region causeRegion, TrackedSet trackedSet, String sPointComment ) {

      // The reported path is cut back to its last element that has a source location, so the
      // violation ends at a point in source.
      FlowPath path = getPath().cutPathToLastElementWithSourceLocation();

      IFlowPathElementPointer causeElementPointer = getCauseElement( trackedSet );
      violateAndRunRegionPropagationSimulation( new FinishedFlowPath( path.clone() ), sExprName, messageCreator, causeRegion, causeElementPointer, trackedSet, sPointComment );
    }

    protected void violateAndRunRegionPropagationSimulation( FinishedFlowPath finishedFlowPath, String sExprName, Region causeRegion, IFlowPathElementPointer causeElementPointer, TrackedSet trackedSet ) {
      violateAndRunRegionPropagationSimulation( finishedFlowPath, sExprName, DEFAULT_MSG_CREATOR, causeRegion, causeElementPointer, trackedSet );
    }

    protected void violateAndRunRegionPropagationSimulation( FinishedFlowPath finishedFlowPath, String sExprName, IViolationMessageCreator messageCreator, Region causeRegion, IFlowPathElementPointer causeElementPointer, TrackedSet trackedSet ) {
      violateAndRunRegionPropagationSimulation( finishedFlowPath, sExprName, messageCreator, causeRegion, causeElementPointer, trackedSet, null );
    }

    protected void violateAndRunRegionPropagationSimulation( FinishedFlowPath finishedFlowPath, String sExprName, IViolationMessageCreator messageCreator, Region causeRegion, IFlowPathElementPointer causeElementPointer, TrackedSet trackedSet, String sPointComment ) {
      // An absent name, or the literal text null, reports nothing in either pass.
      if ( sExprName == null || "null".equals( sExprName ) ) {
        return;
      }
      // Reporting pass: the path is not reported directly but replayed with tracking switched on,
      // so the violation carries its propagation comments.
      if ( !shouldTrackPresentation() ) {

        //Build extra simulation with tracking
        _trackPresentationInfo = buildTrackPresentationInfo( causeElementPointer.getPathElement(), sExprName, trackedSet );

        RegionPropagationPathSimulator simulator = new RegionPropagationPathSimulator();
        // The replay starts at the same first element and follows the elements of the current
        // path, using a new detector from createViolationDetector, which sees the non-empty info
        // and so runs in tracking mode.
        FlowPath startPath = simulator.createStartingPath( getPath().getFirstPathElement() );

        RuleState ruleState = createRuleState( startPath );

        ViolationDetector detector = createViolationDetector( ruleState );

        simulator.setViolationDetector( detector );
        ruleState.activate( detector );
        simulator.simulate( startPath, Util.createElements( getPath(), 0, -1 ), getPathBuildingEnvironment() );

        // The nested run sets _violation only when it reaches a violation with the same expression
        // name; otherwise nothing is reported here.
        if ( _trackPresentationInfo._violation != null ) {
          this.violateAndContinueFlow( _trackPresentationInfo._violation );
        }
        // This reset is required so that later violations on this enforcer start a new replay
        // instead of being treated as part of a nested run.
        _trackPresentationInfo = TrackPresentationInfo._EMPTY;

      }
      else {
        // Nested pass: violations for other expressions on the replayed path are ignored.
        if ( !sExprName.equals( _trackPresentationInfo._sExprName ) ) {
          return;
        }

        String sMessage = messageCreator.createViolationMessage( sExprName, getDescriptor() );
        RegionPropagationComments regComments = RegionPropagationComments.build( causeRegion, getState() );
        regComments.setCustomPointMessage( sPointComment );
        // Each matching violation overwrites the previous one, so the last match during the replay
        // is the one that gets reported.
        _trackPresentationInfo._violation = new RegionPropagationViolation( finishedFlowPath, RegionPropagationTraverseAllRuleEnforcer.this, sMessage, causeElementPointer, regComments );
      }
    }

    protected TrackPresentationInfo buildTrackPresentationInfo( IPathElement causeElement, String sExprName, TrackedSet trackedSet ) {
      return new TrackPresentationInfo( causeElement, sExprName );
    }

    /**
     * Matches sets created by track, since only those get a CAUSE_POINTER value.
     */
    protected Predicate<TrackedSet> hasCause() {
      return ts -> ts.containsKey( CAUSE_POINTER );
    }

  }

  /**
   * Holds the target of a nested run: which cause element to track, which expression name to
   * match, and the violation the run produced.
   */
  public static class TrackPresentationInfo {
    private IPathElement _causeElement;
    private String _sExprName;
    private Violation _violation;

    public TrackPresentationInfo( IPathElement causeElement, String sExprName ) {
      _causeElement = causeElement;
      _sExprName = sExprName;
    }

    /**
     * Shared marker for the state of not tracking; it is recognised by reference, not by its null
     * fields.
     */
    private static final TrackPresentationInfo _EMPTY = new TrackPresentationInfo( null, null );
  }

  public static interface IViolationMessageCreator {
    String createViolationMessage( String sExprName, IRuleDescriptor descriptor );
  }

  /**
   * Fills the first error message pattern of the rule descriptor with the expression name as its
   * only argument.
   */
  public static final IViolationMessageCreator DEFAULT_MSG_CREATOR = ( sExprName, descriptor ) -> UFormat.format( descriptor.getErrorMessagePatterns()[0], new Object[]{ sExprName} );

  public class RegionPropagationViolation extends Violation {
    private static final long serialVersionUID = 6277415606176255943L;

    private IFlowPathElementPointer _causeElementPointer;
    private RegionPropagationComments _regComments;

    public RegionPropagationViolation( FinishedFlowPath path, IRuleEnforcer ruleEnforcer, String sErrorMessagePattern, IFlowPathElementPointer causeElementPointer, RegionPropagationComments regComments ) {
      super( path, path.getFlowPath().getViolationBeginningPointer(), ruleEnforcer, sErrorMessagePattern, 'P' );
      _causeElementPointer = causeElementPointer;
      _regComments = regComments;
    }

    /**
     * Moves the stored pointer forward until it reaches an element with a source location and
     * returns that element; if none is left, it returns the last element of the finished path.
     */
    public IPathElement getCauseElement() {
      if ( _causeElementPointer.getPathElement().getCfgElement().getSourceLocation() != null ) {
        return _causeElementPointer.getPathElement();
      }
      // This replaces the field, so getCauseElementPointer returns the advanced pointer
      // afterwards.
      while ( _causeElementPointer.hasNext() ) {
        _causeElementPointer = _causeElementPointer.getNext();
        IPathElement causeElement = _causeElementPointer.getPathElement();
        if ( causeElement.getCfgElement().getSourceLocation() != null ) {
          return causeElement;
        }
      }
      return getPath().getFlowPath().getLastPathElement();
    }

    public IFlowPathElementPointer getCauseElementPointer() {
      return _causeElementPointer;
    }
  }

  public static final String CAUSE_POINTER = "CAUSE_POINTER";

  @Override
  public IPresentationProvider getPresentationProvider( IViolation violation ) {
    // Only a RegionPropagationViolation is accepted here; any other violation type fails the cast.
    RegionPropagationViolation nullPointerViol = (RegionPropagationViolation)violation;

    IPresentationProvider basePresentationProvider = new PredefinedPresentationProvider( nullPointerViol, null, nullPointerViol.getCauseElement() );

    String[] aTrackedVariableMessages = getTrackedVariableMessages();

    // Wraps the base presentation, which uses the resolved cause element, with the region comments
    // of the violation and the subclass's tracked variable messages.
    return new RegionPropagationCommentsProvider( nullPointerViol._regComments, aTrackedVariableMessages, basePresentationProvider );
  }
}
