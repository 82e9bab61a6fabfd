package com.ellelia.xtest.flowanalysis.analyser;

import java.util.List;

/**
 * The class provides empty implementation of all listener methods.
 */
public abstract class PathBuilderListener implements IPathBuilderListener {

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener#builderStarted()
   */
  @Override
  public void builderStarted() {

  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener#builderStarted(com.ellelia.xtest.flowanalysis.analyser.
   * FlowPath)
   */
  @Override
  public void builderStarted( FlowPath startingPath ) {

  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener#builderFinished()
   */
  @Override
  public void builderFinished() {

  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener#pathCancelled(com.ellelia.xtest.flowanalysis.
   * analyser.FlowPath, com.ellelia.xtest.flowanalysis.analyser.IPathGrowthListener,
   * com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction)
   */
  @Override
  public void pathCancelled( FlowPath path, IPathGrowthListener cancellingValidator,
    PathBuildingInstruction cancellingStatus ) {

  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener#pathFinished(com.ellelia.xtest.flowanalysis.analyser
   * .FinishedFlowPath)
   */
  @Override
  public void pathFinished( FinishedFlowPath path ) {

  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener#pathBuildingCancelled(com.ellelia.xtest.flowanalysis.
   * analyser.IPathGrowthListener, com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction, List)
   */
  @Override
  public void pathBuildingCancelled( IPathGrowthListener cancellingValidator,
    PathBuildingInstruction cancellingStatus,
    List<FlowPath> cancelledPaths ) {

  }

}
