package com.ellelia.xtest.scontrol.api;

/**
 * File status that knows the working revision of the file.
 */
public interface IFullFileStatus extends IFileStatus {

  /**
   * @return the name of the working revision
   */
  String getWorkingRevision();
}
