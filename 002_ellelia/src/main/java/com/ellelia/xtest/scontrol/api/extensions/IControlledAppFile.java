package com.ellelia.xtest.scontrol.api.extensions;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;

/**
 * Testable input known by its place in a source control repository rather than by a local file.
 */
public interface IControlledAppFile extends ITestableInput {

  /**
   * @return the properties of the repository that holds the file
   */
  IRepositoryProperties getRepositoryProperties();

  /**
   * @return the path of the file in the repository
   */
  IRepositoryPath getRepositoryPath();

  /**
   * @return the name of the revision of the file
   */
  String getRevision();
}
