package com.ellelia.xtest.flowanalysis.cfg.building;

import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;

import java.io.Serializable;

/**
 * Provides the position in source of an exception block.
 */
public interface IExceptionBlockSourceRangeProvider extends Serializable {

  /**
   * Returns start position of <code>try</code>, <code>catch</code> or <code>finally</code> keyword.
   * @return start position
   */
  SourceLocation getStartLocation();

  /**
   * Returns end position of <code>try</code>, <code>catch</code> or <code>finally</code> keyword.
   * @return end position
   */
  SourceLocation getEndLocation();

}
