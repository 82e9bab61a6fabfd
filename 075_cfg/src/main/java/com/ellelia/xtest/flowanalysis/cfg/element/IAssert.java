package com.ellelia.xtest.flowanalysis.cfg.element;

/**
 * Represents an assert statement.
 */
public interface IAssert extends IConditional, ISimpleFlowElement
{
    // empty
}
