package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathIterator;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.NotifyCancelledPathsPathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The forward simulation based rule enforcer which reports the possibly bad regions of a suspicious point only when
 * none of its explored paths completed the method call sequence, was cleared or was cancelled.
 */
public abstract class CallMethodsSequenceOnePathRuleEnforcer extends CallMethodsSequenceRuleEnforcer {

  /**
   * List of possibly bad regions during path exploration.
   */
  private List<Pair<Region, FlowPath>> _possibleBadRegions = null;

  /**
   * Set of paths, on which violations were found.
   */
  private Set<Pair<FlowPath, ITyped>> _violationPaths = null;

  /**
   * {@code true}, if any path completed the sequence, had its tracked regions cleared or was cancelled.
   */
  private boolean _bWasAnyPathOk;

  /**
   * Listener recording whether any path was cancelled during path building.
   */
  private NotifyCancelledPathsPathBuilderListener _pathBuilderListener = null;

  /**
   * Creates new instance of <code>CallMethodsSequenceOnePathRuleEnforcer</code> supporting forward
   * simulation.
   *
   * @param params         rule engine parameters.
   * @param desc           rule descriptor.
   * @param modelUrls      model resources URLs.
   * @param aModelAspectIds model aspect identifiers.
   * @param asAttributes   model xml attributes names.
   */
  protected CallMethodsSequenceOnePathRuleEnforcer( ParameterizableMap params, IRuleDescriptor desc, InputStream[] modelUrls, ModelAspectId[] aModelAspectIds, String[] asAttributes ) {
    super( params, desc, modelUrls, aModelAspectIds, asAttributes );
    _possibleBadRegions = new ArrayList<Pair<Region, FlowPath>>();
    _violationPaths = new HashSet<Pair<FlowPath, ITyped>>();
    _bWasAnyPathOk = false;
    _pathBuilderListener = new NotifyCancelledPathsPathBuilderListener();
  }

  @Override
  public IPathBuilderListener getPathBuilderListener() {
    return _pathBuilderListener;
  }

  /**
   * Checks whether prefix of first path ends with violation point of first path.
   *
   * @param firstPath  path.
   * @param secondPath another path.
   * @return {@code true} if the <code>firstPath</code> is prefix of <code>secondPath</code> up to violation point. Otherwise returns {@code false}.
   */
  @SuppressWarnings( { "IfMayBeConditional" } )
  private boolean isPrefix( FlowPath firstPath, FlowPath secondPath ) {
    // Both paths are walked forward in step, so the comparison runs from the start of each path
    // toward its end.
    IFlowPathIterator iterA = firstPath.iterator();
    IFlowPathIterator iterB = secondPath.iterator();
    IPathElement violationBeginning = firstPath.getViolationBeginningPointer().getPathElement();
    while( iterA.hasNext() ) {
      if( !iterB.hasNext() ) {
        return false;
      }
      IPathElement elem = iterA.next();
      if( !elem.equals( iterB.next() ) ) {
        return false;
      }
      // Matching stops at the first path's violation beginning; elements beyond it do not need to
      // agree.
      if( elem.equals( violationBeginning ) ) {
        return true;
      }
    }
    // The first path ran out without meeting its violation beginning while every element matched,
    // which also counts as a prefix.
    return true;
  }

  /**
   * Checks whether the given path is a violation path, i.e. whether some path already reported as violation for the main
   * variable is its prefix up to the violation beginning.
   *
   * @param path path.
   * @return {@code true} if the given path is a violation path. Otherwise returns {@code false}.
   */
  private boolean isViolationPath( FlowPath path ) {
    for( Pair<FlowPath, ITyped> violation : _violationPaths ) {
      // Only violations recorded for the current main variable are considered, so paths reported
      // for another variable never match.
      if( violation.getSecond().equals( getMainVariable() ) ) {
        FlowPath violationPath = violation.getFirst();
        if( isPrefix( violationPath, path ) ) {
          return true;
        }
      }
    }
    return false;
  }
  
  @Override
  protected void handleMainTrackedVariableScopeEnd( ViolationDetector violationDetector, Region region ){
    final FlowPath path = violationDetector.getPath();
    // A path sharing a reported violation path up to its violation beginning is reported at once
    // instead of waiting for postBuildPaths.
    if( isViolationPath( path ) ) {
      violationDetector.violate( region, this );
    }
    else {
      // The path is cloned because the detector's path keeps changing during exploration, while
      // the stored copy must keep the state at scope end.
      _possibleBadRegions.add( new Pair<Region, FlowPath>( region, path.clone() ) );
    }
  }

  @Override
  protected void moveTrackedRegions( SimulationBasedRuleEnforcer.RuleState state, int listIndex ) {
    // The regions advance to the next tracked set; moving past the last set means the whole
    // sequence was called, so this path is fine.
    if( listIndex + 1 < state.getTrackedSetsArrayList().size() ) {
      state.getTrackedSetsArrayList().get( listIndex + 1 ).addAll( state.getTrackedSetsArrayList().get( listIndex ).getSnapshotSet() );
    }
    else {
      _bWasAnyPathOk = true;
    }
    // The source set is always emptied, so a region sits in only one stage after a move.
    state.getTrackedSetsArrayList().get( listIndex ).clear();
  }

  @Override
  protected void clearTrackedRegions( SimulationBasedRuleEnforcer.RuleState state ) {
    super.clearTrackedRegions( state );
    // Clearing happens when a tracked object escapes or is redefined, so the path no longer proves
    // a violation.
    _bWasAnyPathOk = true;
  }

  @Override
  protected void postBuildPaths() {
    super.postBuildPaths();
    // A cancelled path might have completed the sequence, so one cancellation suppresses every
    // report for this suspicious point.
    _bWasAnyPathOk = _bWasAnyPathOk || _pathBuilderListener.isAnyPathCancelled();
    if( !_bWasAnyPathOk ) {
      for( Pair<Region, FlowPath> regionPathPair : _possibleBadRegions ) {
        FlowPath path = regionPathPair.getSecond();
        Violation violation = new Violation( path, path.getViolationBeginningPointer(), this, "", 'P' );
        reportViolation( violation );
        // Reported paths are remembered so later paths with the same prefix are violated directly
        // in handleMainTrackedVariableScopeEnd.
        _violationPaths.add( new Pair<FlowPath, ITyped>( path.clone(), getMainVariable() ) );
      }
    }
  }

  @Override
  public void notifySuspiciousPointAnalysisFinished( IControlFlowElement element ) {
    super.notifySuspiciousPointAnalysisFinished( element );
    // All per-point state is reset so results from one suspicious point never leak into the next.
    _bWasAnyPathOk = false;
    _pathBuilderListener.resetAnyPathCancelled();
    _possibleBadRegions.clear();
    _violationPaths.clear();
  }

}
