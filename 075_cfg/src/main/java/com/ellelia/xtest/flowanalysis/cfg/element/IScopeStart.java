package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;

/**
 * Marks the beginning of a visibility scope.
 */
public interface IScopeStart extends IScopeBoundary
{
  /**
   * Returns the source location associated with the change of scope
   */
  @Override
  public SourceLocation getSourceLocation();
}
