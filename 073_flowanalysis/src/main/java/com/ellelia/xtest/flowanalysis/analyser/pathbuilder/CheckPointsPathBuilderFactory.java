/*
 * Assembles check-point path builders and the guide they use for entering called methods. A
 * builder comes from the supplied path builder factory and accepts a path once its check points
 * are exhausted. It also gets a growth listener that advances check points before delegating to
 * the caller's listener, so the cursor is current whenever that listener runs.
 */
package com.ellelia.xtest.flowanalysis.analyser.pathbuilder;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderFactory;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.IPathContinuator;
import com.ellelia.xtest.flowanalysis.analyser.IPathGrowthListener;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironment;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.PathGrowthEvent;
import com.ellelia.xtest.flowanalysis.analyser.PathGrowthListener;
import com.ellelia.xtest.flowanalysis.analyser.UMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;

import java.util.List;

public final class CheckPointsPathBuilderFactory {

  private CheckPointsPathBuilderFactory() {}

  public static final IMethodAnalysisGuide METHOD_ANALYSIS_GUIDE = new EnterCheckPointsGuide();
  private final static int ALLOWED_METHOD_ANALYSIS_DEPTH = 2;

  /**
   * The check point list must be non-empty. Its first check point picks the graph whose leader
   * starts the path, and the cursor begins at zero, so that first point must still be matched.
   */
  public static CheckPointsPathBuilder createCheckPointsPathBuilder(
    IPathContinuator pathContinuator,
    IPathBuilderListener[] pathBuilderListeners,
    List<IPathElement> checkPoints,
    IPathBuilderFactory pathBuilderFactory,
    IPathGrowthListener pathGrowthListener,
    PathBuildingEnvironment pbd,
    boolean enablePathLengthVerification,
    int maxPathsCount )
  {
    CheckPoints processedCheckPoints = new CheckPoints( checkPoints );
    IPathElement firstCheckPoint = processedCheckPoints.next();
    FlowPath startingPath = pathContinuator.createStartingPath( firstCheckPoint.getCfgElement().getCfg().getLeader() );
    startingPath.getForwardContext().setCheckPoints( processedCheckPoints );
    // This overload never checks cancelled paths.
    return createCheckPointsPathBuilder(
      startingPath, pathBuilderListeners, pathBuilderFactory, pathGrowthListener,
      pbd, enablePathLengthVerification, false, maxPathsCount );
  }

  public static CheckPointsPathBuilder createCheckPointsPathBuilder(
    FlowPath startingPath,
    IPathBuilderListener[] pathBuilderListeners,
    IPathBuilderFactory pathBuilderFactory,
    IPathGrowthListener pathGrowthListener,
    PathBuildingEnvironment pbd,
    boolean enablePathLengthVerification,
    boolean checkCancelledPaths,
    int maxPathsCount )
  {
    // The cast requires the factory to produce a CheckPointsPathBuilder.
    CheckPointsPathBuilder checkPointsPathBuilder = (CheckPointsPathBuilder)pathBuilderFactory.createDepthFirstPathBuilder(
      startingPath,
      new DepthFirstPathBuilder.IPathAcceptor()
      {
        /*
         * Accept path if no more check points are remaining.
         */
        @Override
        public boolean acceptPath( FlowPath flowPath ) {
          return !flowPath.getForwardContext().getCheckPoints().hasNext();
        }

        /*
         * Whether cancelled paths should be checked, as given to the factory.
         */
        @Override
        public boolean checkCancelledPaths() {
          return checkCancelledPaths;
        }
      },
      pbd,
      enablePathLengthVerification,
      maxPathsCount );
    // Listeners are added in array order, before the check-point growth listener.
    for( int i = 0; i < pathBuilderListeners.length; i++ ) {
      checkPointsPathBuilder.addPathBuilderListener( pathBuilderListeners[ i ] );
    }
    checkPointsPathBuilder.addPathGrowthListener( new PathCheckPointChecker( pathGrowthListener ) );
    return checkPointsPathBuilder;
  }

  private final static class PathCheckPointChecker extends PathGrowthListener {

    private final IPathGrowthListener _pathGrowthListener;

    public PathCheckPointChecker( IPathGrowthListener pathGrowthListener ) {
      this._pathGrowthListener = pathGrowthListener;
    }

    @Override
    public PathBuildingInstruction pathGrown( PathGrowthEvent event ) {
      // Advancing check points first lets the delegate see the updated cursor.
      FlowPath flowPath = event.getPath();
      CheckPointsPathBuilder.adjustCheckPoints( flowPath );
      return _pathGrowthListener.pathGrown( event );
    }

  }

  /**
   * Guides method entering during check-point search. Every call is entered, a path may not skip a
   * method entering, virtual calls use exclusive unknown targets, and the penalty depends on
   * whether the depth is at most two.
   */
  private final static class EnterCheckPointsGuide implements IMethodAnalysisGuide {

    @Override
    public VirtualCallTargetsAnalysisType getVirtualCallTargetsAnalysisType( FlowPath path ) {
      return VirtualCallTargetsAnalysisType.EXCLUSIVE_UNKNOWN_TARGETS;
    }

    @Override
    public boolean enterToMethods(FlowPath fp, MethodCallPathElement mcpe) {
      return true;
    }

    @Override
    public boolean allowPathWithoutMethodEntering(FlowPath fp, MethodCallPathElement mcpe) {
      return false;
    }

    @Override
    public int getPenalty( FlowPath fp, MethodCallPathElement mcpe ) {
      // Example: depth 2 counts as within the method, depth 3 does not.
      boolean withinMethod = DepthFirstPathBuilder.getDepthIndicator( fp ) <= ALLOWED_METHOD_ANALYSIS_DEPTH;
      return UMethodAnalysisGuide.getPenalty( withinMethod );
    }

  }

}
