package com.ellelia.xtest.flowanalysis.cfg.element;

/**
 * Represents known control flow element that does not affect data flow.
 */
public interface INoOp extends ISimpleFlowElement, IPathElement
{
  // empty
}
