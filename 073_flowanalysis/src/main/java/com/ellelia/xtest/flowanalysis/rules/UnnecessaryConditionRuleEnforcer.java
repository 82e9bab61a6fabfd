package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPathGrowthListener;
import com.ellelia.xtest.flowanalysis.analyser.FollowingElementsBuilder;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.cfg.element.IConditional;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the rules reporting conditions (if, switch) whose branches are not all taken on the
 * paths beginning with a method leader. The branches taken are collected while the paths are
 * simulated, and violations are decided in {@link #postBuildPaths()} once all paths of the
 * suspicious point were built. Elements lying on a cancelled path and conditionals inside locks
 * are remembered, so that subclasses do not report branches which were only left unexplored.
 */
public abstract class UnnecessaryConditionRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  /**
   * Elements of all paths of the current suspicious point which were cancelled or finished for a
   * reason other than the end of the flow.
   */
  private final Set<IControlFlowElement> _elementsWithCancelledPaths = new HashSet<IControlFlowElement>();

  /**
   * Conditionals met while a lock was held.
   */
  private final Set<IConditional> _conditionalsInsideLocks = new HashSet<IConditional>();

  /**
   * The method leader where the paths of the current suspicious point begin.
   */
  private IPathElement _pathBeginning = null;

  protected UnnecessaryConditionRuleEnforcer( ParameterizableMap parameters, IRuleDescriptor descriptor ) {
    super( parameters, descriptor );
  }

  /**
   * @return the elements lying on paths which were not completely explored
   */
  protected final Set<IControlFlowElement> getElementsWithCancelledPaths() {
    // This is the live set, and it is cleared after every suspicious point. It must not be kept
    // beyond the point it was read for.
    return _elementsWithCancelledPaths;
  }

  /**
   * @return the conditionals met inside locks
   */
  protected final Set<IConditional> getConditionalsInsideLocks() {
    return _conditionalsInsideLocks;
  }

  /**
   * @return the first element of the paths of the current suspicious point
   */
  protected final IPathElement getPathBeginning() {
    return _pathBeginning;
  }

  @Override
  protected void notifySuspiciousPointFound0( IControlFlowElement hotSpot, FlowPath path ) {
    super.notifySuspiciousPointFound0( hotSpot, path );
    // The beginning is taken from the path of the found point. A null path leaves it null.
    _pathBeginning = path != null ? path.getFirstPathElement() : null;
  }

  @Override
  public void notifySuspiciousPointAnalysisFinished( IControlFlowElement suspiciousPoint ) {
    super.notifySuspiciousPointAnalysisFinished( suspiciousPoint );
    // Collected per suspicious point: what was cancelled under one point says nothing of the next.
    _elementsWithCancelledPaths.clear();
    _conditionalsInsideLocks.clear();
  }

  /**
   * Adds the control flow elements of the path to the elements with cancelled paths.
   */
  private void addCancelledPath( FlowPath path ) {
    if( path == null ) {
      return;
    }
    // Every element of the path is marked, not only the one where building stopped, since each of
    // them may lie before an unexplored branch.
    for( IPathElement element : path.backward() ) {
      _elementsWithCancelledPaths.add( element.getCfgElement() );
    }
  }

  /**
   * Violation detector of the unnecessary condition rules.
   */
  protected abstract class UnnecessaryConditionViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    protected UnnecessaryConditionViolationDetector( RuleState ruleState ) {
      super( ruleState );
    }

    /**
     * Lets subclass detectors read the state of the enclosing enforcer for the current suspicious
     * point.
     */
    protected final IPathElement getPathBeginning() {
      return UnnecessaryConditionRuleEnforcer.this.getPathBeginning();
    }

    protected final Set<IConditional> getConditionalsInsideLocks() {
      return UnnecessaryConditionRuleEnforcer.this.getConditionalsInsideLocks();
    }
  }

  /**
   * Path builder listener remembering the elements of every path which was not built to its end,
   * since a branch which looks never taken may lie behind them.
   */
  protected class NotifyCancelledPathsPathBuilderListener extends com.ellelia.xtest.flowanalysis.analyser.NotifyCancelledPathsPathBuilderListener {

    protected NotifyCancelledPathsPathBuilderListener() {
    }

    @Override
    public void pathFinished( FinishedFlowPath path ) {
      // The base listener is always called first, so it sees every event whatever this class
      // records.
      super.pathFinished( path );
      // Same test as the base listener: a known finishing indicator marks a path not built to
      // the end of the flow.
      if( path.getFinishingIndicator() != null
          && path.getFinishingIndicator() != FollowingElementsBuilder.FinishedPathIndicator.NO_FOLLOWING_ELEMENTS ) {
        addCancelledPath( path.getFlowPath() );
      }
    }

    @Override
    public void pathCancelled( FlowPath path, IPathGrowthListener cancellingValidator,
                               PathBuildingInstruction cancellingStatus ) {
      super.pathCancelled( path, cancellingValidator, cancellingStatus );
      // a path cancelled as impossible (infeasible, repeating) leaves nothing unexplored
      if( cancellingStatus != PathBuildingInstruction.FINISH
          && cancellingStatus != PathBuildingInstruction.CANCEL_PATH_SLICES
          && !cancellingStatus.isSafeBuildingCancelingInstruction() ) {
        addCancelledPath( path );
      }
    }

    @Override
    public void pathBuildingCancelled( IPathGrowthListener cancellingValidator, PathBuildingInstruction cancellingStatus,
                                       List<FlowPath> cancelledPaths ) {
      super.pathBuildingCancelled( cancellingValidator, cancellingStatus, cancelledPaths );
      // A null list means there is nothing to mark.
      if( cancelledPaths != null ) {
        for( FlowPath path : cancelledPaths ) {
          addCancelledPath( path );
        }
      }
    }
  }
}
