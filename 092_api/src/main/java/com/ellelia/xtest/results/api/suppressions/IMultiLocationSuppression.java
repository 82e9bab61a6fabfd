package com.ellelia.xtest.results.api.suppressions;

import com.ellelia.xtest.results.api.IPathElement;

/**
 * Interface for multi-location violation suppressed event.
 */
public interface IMultiLocationSuppression extends ISuppression {

  /**
   * Returns suppression attached to the path element.
   * 
   * @param pathElement  path element
   * @return in-file suppression attached to path element or null
   */
  public ISuppression getSuppression( IPathElement pathElement );

  /**
   * Returns suppression attached to the main violation (violation location doesn't have to equals path element location).
   * 
   * @return suppression attached to the main violation (violation location doesn't have to equals path element location) or null if suppression was not defined
   */
  public ISuppression getViolationSuppression();
}
