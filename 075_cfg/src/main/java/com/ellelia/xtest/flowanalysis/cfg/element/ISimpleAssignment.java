package com.ellelia.xtest.flowanalysis.cfg.element;

/**
 * Represents a simple left and right value assignment.
 */
public interface ISimpleAssignment extends ISingleDefinition, IPathElement
{
  // empty
}
