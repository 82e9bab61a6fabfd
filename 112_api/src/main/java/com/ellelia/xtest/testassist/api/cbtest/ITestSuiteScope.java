/*
 * Interface that defines what a test suite covers: its projects, each project's test classes, and
 * each test class's test methods.
 */
package com.ellelia.xtest.testassist.api.cbtest;

import com.ellelia.xtest.resource.api.IProject;
import com.ellelia.xtest.testassist.api.model.IModelMethod;
import com.ellelia.xtest.testassist.api.model.IModelUnit;

import java.util.List;

public interface ITestSuiteScope {

  public List<IProject> getProjects();

  public List<IModelUnit> getTestClasses(IProject project);

  public List<IModelMethod> getTestMethods(IModelUnit testClass);

}
