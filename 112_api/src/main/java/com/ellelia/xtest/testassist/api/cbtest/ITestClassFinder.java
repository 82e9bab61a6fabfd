/*
 * Interface that looks up test method and unit pairs for the given type names, reporting to a
 * progress monitor.
 */
package com.ellelia.xtest.testassist.api.cbtest;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;

import java.util.List;

public interface ITestClassFinder {

  public List<TestMethodData> getTestMethods(List<String> typesNames, IProgressMonitor progressMonitor);

  public void resetCache();
}
