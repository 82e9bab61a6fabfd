/*
 * Marks control flow elements that may end a flow, and shares one empty array.
 */
package com.ellelia.xtest.flowanalysis.api.cfg;

public interface IPossibleTerminal extends IControlFlowElement {
    /**
     * An immutable empty array.
     */
    IPossibleTerminal[] EMPTY = new IPossibleTerminal[0];
}
