package com.ellelia.jtest.context.api;

import com.ellelia.xtest.common.api.ITestableInput;

import java.util.Collection;
import java.util.List;

/**
 * The tested projects and their files.
 */
public interface ITestingContext {

  Collection<IProject> getProjects();

  /**
   * @param filters filters applied to the files
   * @return the files which all the filters keep in the scope
   */
  Collection<ITestableInput> getFilteredFiles( List<IExcludeFilter> filters );
}
