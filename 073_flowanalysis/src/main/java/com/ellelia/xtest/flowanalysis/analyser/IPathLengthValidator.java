package com.ellelia.xtest.flowanalysis.analyser;

/**
 * Validation of the length of the path.
 */
public interface IPathLengthValidator extends IPathGrowthListener, IPathValidator {

  /**
   * Increases maximum path length by specified value
   * 
   * @param plusPathLength value to increase
   */
  void increaseMaximumPathLength( int plusPathLength );


  /**
   * Decreases maximum path length by specified value
   * 
   * @param minusPathLength to decrease
   */
  void decreaseMaximumPathLength( int minusPathLength );
}
