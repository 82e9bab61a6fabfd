package com.ellelia.xtest.flowanalysis.api.cfg;

/**
 * Control flow element representing semantics of assert statement.
 */
public interface IAssert extends IConditional, ISimpleFlowElement {

}
