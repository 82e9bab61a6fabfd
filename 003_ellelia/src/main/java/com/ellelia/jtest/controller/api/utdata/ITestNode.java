/*
 * Declares a test node named by class and method, linked to a parent suite node and flagged as a
 * test case or not.
 */
package com.ellelia.jtest.controller.api.utdata;

public interface ITestNode {
    public String getClassName();

    public String getMethodName();

    public ISuiteNode getParentSuiteNode();

    public void setParentSuiteNode(ISuiteNode paramISuiteNode);

    public void setIsTestCase(boolean paramBoolean);

    public int countParentSuites();

    public boolean isTestCase();
}
