/*
 * Declares how a framework supplies preconditions: a regular set, or a parameterized set that also
 * takes a timeout and a parameter set id.
 */
package com.ellelia.xtest.testassist.api.testgen.preconditions;

/**
 * Creates test preconditions for a framework.
 */
public interface ITestPreconditionsFactory {

  public ITestPreconditions getRegular( boolean generatingInstance, boolean allowMocks );

  public ITestPreconditions getParameterized( boolean generatingInstance, boolean allowMocks, int timeout,
                                              String parametersSetId );

  public String getFrameworkId();
}
