package com.ellelia.xtest.ai.assistant;

/**
 * A node with a line number and an enclosing context node.
 */
public interface Node
{
    /**
     * Returns the line number of this node.
     *
     * @return Line number
     */
    int getLine();

    /**
     * Returns context node.
     *
     * @return Context for this node.
     */
    Node getContextNode();
}
