package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.IPathGrowthListener;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.NotifyCancelledPathsPathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.List;

/**
 * Reports methods which call themselves on every path: no path from the method leader leaves the
 * method without reaching a call of the method itself, so the recursion never ends.
 */
public class InfiniteRecursionRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  /**
   * A path of the current suspicious point ending at a recursive call.
   */
  private FlowPath _recursivePath = null;

  /**
   * <code>true</code> when a path of the current suspicious point ended without a recursive call.
   */
  private boolean _bPathWithoutRecursion = false;

  /**
   * One listener serves every suspicious point; its cancelled flag is read in postBuildPaths.
   */
  private final PathEndsListener _pathBuilderListener = new PathEndsListener();

  public InfiniteRecursionRuleEnforcer( ParameterizableMap parameters, IRuleDescriptor descriptor ) {
    super( parameters, descriptor );
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) {
    return new RecursiveCallDetector( state );
  }

  @Override
  protected RuleState createRuleState( FlowPath startingPath, ITrackedSetFactory trackedSetFactory ) {
    return new RecursionRuleState( startingPath, trackedSetFactory );
  }

  @Override
  public IPathBuilderListener getPathBuilderListener() {
    return _pathBuilderListener;
  }

  @Override
  public IPresentationProvider getPresentationProvider( IViolation violation ) {
    return new PredefinedPresentationProvider( violation, null, null );
  }

  /**
   * Reports the method when all its paths reached the recursive call and none was left unexplored.
   */
  @Override
  protected void postBuildPaths() {
    super.postBuildPaths();
    // Three conditions: some path reached a recursive call, no ended path missed one, and no path
    // was cancelled. A cancelled path might have left the method without recursing.
    if( _recursivePath != null && !_bPathWithoutRecursion && !_pathBuilderListener.isAnyPathCancelled() ) {
      // The first path element belongs to the analysed method, so its CFG gives that method.
      IModelMethod method = _recursivePath.getFirstPathElement().getCfgElement().getCfg().getMethod();
      String sMessage = UFormat.format( getDescriptor().getErrorMessagePatterns()[0], method.getName() );
      // At most one violation per suspicious point, shown on the first recursive path found.
      reportViolation( new Violation( _recursivePath, _recursivePath.getViolationBeginningPointer(), this, sMessage, 'P' ) );
    }
  }

  @Override
  public void notifySuspiciousPointAnalysisFinished( IControlFlowElement suspiciousPoint ) {
    super.notifySuspiciousPointAnalysisFinished( suspiciousPoint );
    // Reset so that the result of one method does not carry over into the next.
    _recursivePath = null;
    _bPathWithoutRecursion = false;
  }

  /**
   * State telling whether the path reached the recursive call.
   */
  protected class RecursionRuleState extends RuleState {

    private boolean _bRecursionFound = false;

    public RecursionRuleState( FlowPath path, ITrackedSetFactory trackedSetFactory ) {
      super( path, trackedSetFactory );
    }
  }

  /**
   * Finishes a path at the first call of the analysed method from its own body.
   */
  private final class RecursiveCallDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    RecursiveCallDetector( RuleState state ) {
      super( state );
    }

    @Override
    public boolean preSimulation( IPathElement element ) {
      if( element instanceof MethodEntering ) {
        IModelMethod method = getPath().getFirstPathElement().getCfgElement().getCfg().getMethod();
        // A call with no known analysed method is never treated as recursive.
        if( method != null && method.equals( ((MethodEntering)element).getTargetMethod() ) ) {
          ((RecursionRuleState)getState())._bRecursionFound = true;
          if( _recursivePath == null ) {
            // Only the first recursive path is kept, and a clone is stored instead of the path
            // that is still being built.
            _recursivePath = getPath().clone();
          }
          // the body of the recursive call would repeat what is being analysed
          getViolationCheckResult().setPathBuildingInstruction( PathBuildingInstruction.FINISH );
        }
      }
      return super.preSimulation( element );
    }
  }

  /**
   * Notes the paths which ended without a recursive call.
   */
  private final class PathEndsListener extends NotifyCancelledPathsPathBuilderListener {

    @Override
    public void pathFinished( FinishedFlowPath path ) {
      super.pathFinished( path );
      checkRecursion( path.getFlowPath() );
    }

    @Override
    public void pathCancelled( FlowPath path, IPathGrowthListener cancellingValidator, PathBuildingInstruction cancellingStatus ) {
      super.pathCancelled( path, cancellingValidator, cancellingStatus );
      // Only paths ended by FINISH (such as at a recursive call) count as ended paths. Other
      // cancellations show up through the cancelled flag instead.
      if( cancellingStatus == PathBuildingInstruction.FINISH ) {
        checkRecursion( path );
      }
    }

    @Override
    public void pathBuildingCancelled( IPathGrowthListener cancellingValidator, PathBuildingInstruction cancellingStatus,
                                       List<FlowPath> cancelledPaths ) {
      super.pathBuildingCancelled( cancellingValidator, cancellingStatus, cancelledPaths );
    }

    private void checkRecursion( FlowPath path ) {
      // A path whose state is not a RecursionRuleState counts as ending without recursion.
      if( !( path.getState() instanceof RecursionRuleState ) || !((RecursionRuleState)path.getState())._bRecursionFound ) {
        _bPathWithoutRecursion = true;
      }
    }
  }
}
