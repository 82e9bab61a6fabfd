package com.ellelia.xtest.results.xapi.xml;

import com.ellelia.xtest.common.api.ISourceRange;

/**
 *
 * Holds a location and associated resource information after the resource has been modified.
 *
 */
public interface IViolationModificationInfo {
  /** Returns the modified source range. */
  public ISourceRange getSourceRange();
}
