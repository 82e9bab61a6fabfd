/*
 * Interface that builds TestSuiteData entries from an ITestSuiteScope, writing to a console and
 * throwing ChangeBasedTestingException on failure, and can also delete a suite.
 */
package com.ellelia.xtest.testassist.api.cbtest;

import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.resource.api.IProject;

import java.util.List;

public interface ITestSuiteProvider {

  List<TestSuiteData> createTestSuites(ITestSuiteScope scope, IConsole console) throws ChangeBasedTestingException;

  void deleteTestSuite(TestSuiteData generatedClassData);

  boolean isTestSuiteCreationSupported(IProject project);

}
