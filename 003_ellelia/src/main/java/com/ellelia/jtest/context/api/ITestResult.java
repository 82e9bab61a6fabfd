package com.ellelia.jtest.context.api;

/**
 * A file with results of a unit test execution.
 */
public interface ITestResult extends IFile {
}
