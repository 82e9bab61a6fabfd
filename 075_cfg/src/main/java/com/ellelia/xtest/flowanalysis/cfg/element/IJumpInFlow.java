package com.ellelia.xtest.flowanalysis.cfg.element;

/**
 * Represents irregular control flow jump such as 'continue'. The actual
 * destination and processing is specific to the language.
 */
public interface IJumpInFlow extends ISimpleFlowElement, IPathElement
{
  // empty
}
