package com.ellelia.xtest.flowanalysis.analyser.pathbuilder;

/**
 * Determines if path builder expects max number of paths returned.
 * 
 */
public interface IPathNumberLimitedPathBuilder {

  /**
   * Sets the most paths the builder may return.
   */
  void setMaxPathsCount( int maxPaths );

}
