package com.ellelia.xtest.flowanalysis.cfg.result;

import java.util.Collection;

public class UGraphCreationResult {

  private UGraphCreationResult() {
  }

  /**
   * An empty collection returns the shared EMPTY array. Otherwise a new array of exactly the
   * collection's size is filled.
   */
  public static IGraphCreationResult[] toArray( Collection<IGraphCreationResult> graphCreationResults ) {
    int size = graphCreationResults.size();
    return size == 0 ? IGraphCreationResult.EMPTY : graphCreationResults.toArray( new IGraphCreationResult[size] );
  }

}
