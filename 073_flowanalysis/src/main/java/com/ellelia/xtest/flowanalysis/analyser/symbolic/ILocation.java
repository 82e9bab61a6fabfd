package com.ellelia.xtest.flowanalysis.analyser.symbolic;

/**
 * Location.
 */
public interface ILocation {


  /**
   * Returns reference target.
   */
  public Region getReferenceTarget();
}
