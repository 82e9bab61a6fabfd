package com.ellelia.xtest.flowanalysis.api.cfg;

/**
 * Control flow element extending {@link IDefinition interface}.
 */
public interface IDefinitionCfe extends ISimpleFlowElement, IDefinition {

}
