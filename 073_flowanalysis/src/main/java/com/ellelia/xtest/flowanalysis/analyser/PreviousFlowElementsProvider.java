package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.backward.BackwardPathBuildingContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.BackwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection;

/**
 * Elements provider that finds the backward explorable predecessors of paths.
 * Its purpose is exhaustive generation of all relevant predecessor paths of a given path.
 */
public class PreviousFlowElementsProvider extends AbstractElementsProvider {

  public PreviousFlowElementsProvider(PathBuildingEnvironment pathBuildingEnvironment) {
    super(pathBuildingEnvironment);
  }

  @Override
  public PathGrowthEvent.Type getGrowthType() {
    return PathGrowthEvent.Type.BACKWARD;
  }

  @Override
  public FollowingElementsBuilder getFollowingElementsBuilder( FlowPath path ) {
    return new PreviousFlowElementsBuilder( getPathBuildingEnvironment(), path );
  }
  
  /**
   * Backward growth prepends the new element. The cast assumes the context given was built for
   * backward building.
   */
  @Override
  public void add0(FlowPath path, PathBuildingContext context) {
    path.addFirst((BackwardPathBuildingContext) context);
  }

  @Override
  protected SimulationDirection getSimulationDirection() {
    // This must agree with getGrowthType. Backward growth is simulated in the backward direction.
    return BackwardSimulationDirection.INSTANCE;
  }
}
