package com.ellelia.xtest.flowanalysis.cfg.element;

/**
 * Marks the end of a visibility scope.
 */
public interface IScopeEnd extends IScopeBoundary
{
  // empty
}
