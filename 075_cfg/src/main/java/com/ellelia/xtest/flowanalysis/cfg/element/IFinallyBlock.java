package com.ellelia.xtest.flowanalysis.cfg.element;

/**
 * Represents a finally block of a try-(catch+)-finally statement.
 */
public interface IFinallyBlock extends ITrySubordinateBlock
{
  // empty
}
