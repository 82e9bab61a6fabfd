package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CheckPointsPathBuilderForBackwardViolationsCompletion;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.DepthFirstPathBuilder;

/**
 * Factory used to construct path builders.
 */
public interface IPathBuilderFactory {

  /**
   * Builds {@link BreadthFirstPathBuilder}.
   * 
   * @param techConfig abstraction of path evaluation nodes
   * @param validator aborting condition
   */
  BreadthFirstPathBuilder createPathBuilder( PathBuildingEnvironment techConfig,
                                             IPathLengthValidator validator );

  /**
   * Builds {@link DepthFirstPathBuilder}.
   * 
   * @param startPath starting path of algorithm
   * @param acceptor path construction manager
   * @param techConfig abstraction of path evaluation nodes
   * @param searchInTerminateBlocks whether search in method terminators
   * @param maxDepth depth limit validation parameter
   */
  DepthFirstPathBuilder createDepthFirstPathBuilder( FlowPath startPath,
                                                     DepthFirstPathBuilder.IPathAcceptor acceptor,
                                                     PathBuildingEnvironment techConfig,
                                                     boolean searchInTerminateBlocks,
                                                     int maxDepth );

  /**
   * Builds the depth-first builder completing backward violations along their check points.
   * 
   * @param startPath starting path of algorithm
   * @param acceptor path construction manager
   * @param techConfig abstraction of path evaluation nodes
   * @param bPathLengthValidation whether the length of the paths is validated
   * @param maxPathsCount limit of the number of paths
   */
  CheckPointsPathBuilderForBackwardViolationsCompletion createBackwardCheckpointsDepthFirstPathBuilder( FlowPath startPath,
                                                                                                     DepthFirstPathBuilder.IPathAcceptor acceptor,
                                                                                                     PathBuildingEnvironment techConfig,
                                                                                                     boolean bPathLengthValidation,
                                                                                                     int maxPathsCount );

  /**
   * Creates a depth-first builder that can build paths from several starting paths in turn.
   */
  ReusableDepthFirstPathBuilder createDepthFirstPathBuilder( PathBuildingEnvironment techConfig );
}
