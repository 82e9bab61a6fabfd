package com.ellelia.xtest.flowanalysis.analyser;

import java.util.List;

/**
 * Listener of {@link BreadthFirstPathBuilder}. This class listens
 * instances of <code>PathBuilder</code> class in order to control its
 * work.
 */
public interface IPathBuilderListener {
  /**
   * Empty array of IPathBuilderListener objects.
   */
  public static final IPathBuilderListener[] EMPTY = new IPathBuilderListener[ 0 ];

  /**
   * Called always when new object of the PathBuilder i.e. the manager of
   * the path building is created.
   */
  public void builderStarted();


  /**
   * Called when BreadthFirstPathBuilder has started the building of the
   * path with the given root
   * 
   * @param root of the path that is currently being built
   */
  public void builderStarted( FlowPath root );


  /**
   * Called always when [path] builder has finished its operation.
   */
  public void builderFinished();


  /**
   * Called always when we know that path failed for some reason.
   * 
   * @param path the path that has been cancelled
   * @param listener that caused the cancelling of the path
   * @param instruction given by the listener
   */
  public void pathCancelled( FlowPath path,
                             IPathGrowthListener listener,
                             PathBuildingInstruction instruction );


  /**
   * Called when path has successfully finished its growth.
   * 
   * @param finPath path that has just finished its growth.
   */
  public void pathFinished( FinishedFlowPath finPath );


  /**
   * Called always when builder cancells the work.
   * 
   * @param facilitator source of cancellation
   * @param instruction given to the builder
   * @param uncompletedPaths on the moment of cancelling
   */
  public void pathBuildingCancelled( IPathGrowthListener facilitator,
                                     PathBuildingInstruction instruction,
                                     List<FlowPath> uncompletedPaths );
}
