package com.ellelia.xtest.flowanalysis.cfg.element;

/**
 * Control flow element that is also a definition
 */
public interface IDefinitionCfe extends ISimpleFlowElement, IDefinition
{
  // empty

}
