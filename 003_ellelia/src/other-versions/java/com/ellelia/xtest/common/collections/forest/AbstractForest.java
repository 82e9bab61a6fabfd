package com.ellelia.xtest.common.collections.forest;

/**
 * Base class for implementations of {@link IForest} and subinterfaces.
 * 
 *
 */
public abstract class AbstractForest implements IForest {

  /**
   * Number of path levels the forest holds; fixed at construction and never changed afterwards.
   */
  private final int _depth;

  protected AbstractForest( int depth )
  {
    _depth = depth;
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IForest#getDepth()
   */
  public final int getDepth()
  {
    return _depth;
  }

}
