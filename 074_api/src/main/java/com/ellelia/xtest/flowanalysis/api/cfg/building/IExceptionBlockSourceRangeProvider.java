package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;

import java.io.Serializable;

/**
 * Serializable because graphs that hold block ranges are themselves Serializable.
 */
public interface IExceptionBlockSourceRangeProvider extends Serializable {

  /**
   * Gets the start location.
   * 
   * @return the start location 
   */
  SourceLocation getStartLocation();

  /**
   * Gets the end location.
   * 
   * @return the end location
   */
  SourceLocation getEndLocation();

}
