package com.ellelia.xtest.flowanalysis.analyser;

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
   * Creates a depth-first builder that can build paths from several starting paths in turn.
   */
  ReusableDepthFirstPathBuilder createDepthFirstPathBuilder( PathBuildingEnvironment techConfig );
}
