package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.results.api.IViolation;

/**
 * Violation that additionally reports whether it has been modified.
 */
public interface IModifiableViolation extends IViolation
{
  /** 
   * Returns whether this mutable has been modified
   * @return true if it has been modified; false otherwise
   */
  public boolean isModified();
}
