/*
 * Holds the depth each forest is built with. getDepth is final and the field is set only once, in
 * the constructor, so a forest's depth cannot change after construction; the value is stored
 * without any check.
 */
package com.ellelia.xtest.common.collections.forest;

/**
 * Abstract base class for IForest implementations.  Stores the forest depth.
 */
public abstract class AbstractForest implements IForest 
{
  //////////////////////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////////////////////

  private final int _depth;

  //////////////////////////////////////////////////////////////////////////////
  // Methods
  //////////////////////////////////////////////////////////////////////////////

  protected AbstractForest(int depth)
  {
    _depth = depth;
  }

  /**
   * {@inheritDoc}
   */
  public final int getDepth()
  {
    return _depth;
  }

}
