package com.ellelia.xtest.common;

/**
 * Interface for classes representing ranges within a source file. These
 * represent position information in terms of offset and length.
 *
 * Note: This interface has been deprecated; use the ISourceRange
 * from common.api instead.
 *
 */
@Deprecated
public interface ISourceRange extends com.ellelia.xtest.common.api.ISourceRange
{
  /**
   * Redeclares the inherited methods unchanged, so both interfaces describe the same offset and
   * length.
   */
  @Override
  int getLength();
  @Override
  int getOffset();
}
