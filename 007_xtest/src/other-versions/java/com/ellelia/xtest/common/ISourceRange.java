package com.ellelia.xtest.common;

/******************************************************************************
 * A representation of an interval in a source file. Extends 
 * {@link com.ellelia.xtest.common.api.ISourceRange} and provides getters for
 * the offset and length of the source range.
 *****************************************************************************/
public interface ISourceRange extends com.ellelia.xtest.common.api.ISourceRange {

  /**
   * Offset of the range start.
   */
  public int getOffset();
 
  /**
   * Length of the range.
   */
  public int getLength();
  
}
