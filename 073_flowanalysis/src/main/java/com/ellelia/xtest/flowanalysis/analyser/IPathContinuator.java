package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;

/**
 * Interface for class that will be used to continue or block the building
 * of the given path, depending on do the control flows (note: one path is
 * also considered as flow) branch in some instruction.
 */
public interface IPathContinuator {

  /** Sets method analysis guide to be used. */
  void setMethodAnalysisGuide( IMethodAnalysisGuide methodAnalysisGuide );

  /** Gets method analysis guide. */
  IMethodAnalysisGuide getMethodAnalysisGuide();

  /**
   * Continuate given path, i.e. add one or more elements to this path.
   * 
   * @param path to be continued
   * @param context about the path
   */
  void add( FlowPath path,
            PathBuildingContext context );

  /** Indicates type of created path */
  PathGrowthEvent.Type getGrowthType();

  /** Creates starting path */
  FlowPath createStartingPath( IControlFlowElement startingElement );

  /**
   * Returns environment which is used during path building.
   */
  PathBuildingEnvironment getPathBuildingEnvironment();


  /**
   * Returns builder for next element.
   * 
   * @param flowPath the path
   */
  FollowingElementsBuilder getFollowingElementsBuilder( FlowPath flowPath );
}
