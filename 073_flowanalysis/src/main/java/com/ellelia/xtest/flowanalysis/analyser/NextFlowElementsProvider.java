package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ForwardPathBuildingContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ForwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection;

/**
 * Provides next flow elements that can be added to the flow path during its building.
 */
public class NextFlowElementsProvider extends AbstractElementsProvider {

  /**
   * The default constructor.
   *
   * @param pathBuildingEnvironment
   *            The path building environment.
   */
  public NextFlowElementsProvider( PathBuildingEnvironment pathBuildingEnvironment ) {
    // All state lives in the base class; this subclass only fixes the forward direction.
    super( pathBuildingEnvironment );
  }

  @Override
  public PathGrowthEvent.Type getGrowthType() {
    return PathGrowthEvent.Type.FORWARD;
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.AbstractElementsProvider#getFollowingElementsBuilder(
   * com.ellelia.xtest.flowanalysis.analyser.FlowPath)
   */
  @Override
  public FollowingElementsBuilder getFollowingElementsBuilder( FlowPath path ) {
    // A new builder per call, bound to the given path.
    return new NextFlowElementsBuilder( getPathBuildingEnvironment(), path );
  }

  @Override
  protected void add0( FlowPath path, PathBuildingContext context ) {
    // The cast relies on forward building always supplying a ForwardPathBuildingContext; any other
    // context type fails here.
    path.addLast( (ForwardPathBuildingContext)context );
  }

  @Override
  protected SimulationDirection getSimulationDirection() {
    // Must agree with getGrowthType(): both describe forward growth.
    return ForwardSimulationDirection.INSTANCE;
  }

}
