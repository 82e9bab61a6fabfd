/*
 * Declares a node in a chain of parent suites, with a name, an id and a pure id, and a way to
 * compare ids between nodes.
 */
package com.ellelia.jtest.controller.api.utdata;

public interface ISuiteNode {
    public void setParentSuiteNode(ISuiteNode paramISuiteNode);

    public int numberOfParents();

    public String getName();

    public void setName(String paramString);

    public ISuiteNode getParentSuiteNode();

    public String getId();

    public String getPureId();

    public boolean isEqualID(ISuiteNode paramISuiteNode);
}
