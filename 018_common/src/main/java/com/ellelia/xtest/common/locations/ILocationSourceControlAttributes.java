package com.ellelia.xtest.common.locations;

import com.ellelia.xtest.scontrol.api.RepositoryDescription;

/**
 * Source control attributes of a location: its repository, path in it, branch and revision.
 */
public interface ILocationSourceControlAttributes {

  String getRevisionName();

  RepositoryDescription getRepositoryDescription();

  /**
   * Path inside the repository, as opposed to the location URI.
   */
  String getRepositoryPath();

  String getBranchName();
}
