package com.ellelia.xtest.scontrol.tfs.api;

/**
 * A branch.
 */
public interface IBranchObject {

  /**
   * @return the name of the branch (the last segment of its root folder)
   */
  String getName();
}
