package com.ellelia.xtest.results.internal.goals;

import com.ellelia.xtest.common.filters.IFilter;
import com.ellelia.xtest.results.api.IViolation;

/**
 * Abstract class for filtering violations from results.
 *
 */
public abstract class ViolationsFilter implements IFilter {

  /** {@inheritDoc}
   *  @see IFilter#accepts(Object) */
  @Override
  public boolean accepts(Object obj) {
    if (obj instanceof IViolation) {
      return accepts((IViolation)obj);
    }
    return false;
  }

  /**
   * Method checks if given violation is accepted by filter.
   *
   * @param violation the violation to check
   * @return True if violation is accepted by filter.
   */
  public abstract boolean accepts(IViolation violation);
}
