package com.ellelia.xtest.flowanalysis.analyser;

import java.util.List;

/**
 * Listener notifying if any path has been cancelled due to unexpected cancel instruction.
 */
public class NotifyCancelledPathsPathBuilderListener extends PathBuilderListener {

  /**
   * Reset at each builder start; stays set until then or resetAnyPathCancelled().
   */
  private boolean _bAnyPathCancelled = false;

  /*
   * (non-Javadoc)
   *
   * @see com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener#builderStarted()
   */
  @Override
  public void builderStarted() {
    _bAnyPathCancelled = false;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.ellelia.xtest.flowanalysis.analyser.PathBuilderListener#builderStarted(FlowPath)
   */
  @Override
  public void builderStarted( FlowPath startingPath ) {
    _bAnyPathCancelled = false;
  }

  /**
   * Returns any path has been cancelled due to unexpected cancel instruction.
   *
   * @return <code>true</code> if any path has been cancelled due to unexpected cancel instruction, otherwise
   *         <code>false</code>.
   */
  public boolean isAnyPathCancelled() {
    return _bAnyPathCancelled;
  }

  /**
   * Resets any path has been cancelled flag.
   */
  public void resetAnyPathCancelled() {
    _bAnyPathCancelled = false;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.ellelia.xtest.flowanalysis.analyser.PathBuilderListener#pathFinished(FinishedFlowPath)
   */
  @Override
  public void pathFinished( FinishedFlowPath path ) {
    // A null indicator or NO_FOLLOWING_ELEMENTS marks a normal finish; any other indicator counts
    // as cancellation.
    if( (path.getFinishingIndicator() != null) && (path
      .getFinishingIndicator() != FollowingElementsBuilder.FinishedPathIndicator.NO_FOLLOWING_ELEMENTS) ) {
      // We have a path with known finishing indicator i.e. not a standard path.
      _bAnyPathCancelled = true;
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see com.ellelia.xtest.flowanalysis.analyser.PathBuilderListener#pathCancelled(com.ellelia.xtest.flowanalysis.analyser.FlowPath,
   * com.ellelia.xtest.flowanalysis.analyser.IPathGrowthListener, com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction)
   */
  @Override
  public void pathCancelled(
    FlowPath path,
    IPathGrowthListener cancellingValidator,
    PathBuildingInstruction cancellingStatus ) {
    // @formatter:off
    if( (cancellingStatus != PathBuildingInstruction.FINISH) &&
        (cancellingStatus != PathBuildingInstruction.CANCEL_PATH_SLICES)) {
      // @formatter:on
      // We have building instruction other than finish or slices cancellation.
      _bAnyPathCancelled = true;
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see com.ellelia.xtest.flowanalysis.analyser.PathBuilderListener#pathBuildingCancelled(IPathGrowthListener,
   * PathBuildingInstruction, List<FlowPath>)
   */
  @Override
  public void pathBuildingCancelled(
    IPathGrowthListener cancellingValidator,
    PathBuildingInstruction cancellingStatus,
    List<FlowPath> cancelledPaths ) {
    // Cancelling the whole build always counts, whatever the status.
    _bAnyPathCancelled = true;
  }
}
