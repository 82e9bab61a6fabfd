package com.ellelia.xtest.common.api;

import java.io.File;

/**
 * Testable input which belongs to a project.
 */
public interface IProjectTestableInput extends ITestableInput
{
  /** @return id of the project */
  String getProjectId();

  /** @return name of the project */
  String getProjectName();

  /** @return location of the project or <code>null</code> if not known */
  File getProjectLocation();

  /** @return path of the project */
  String getProjectPath();

  /** @return path of this input relative to the project */
  String getProjectRelativePath();
}
