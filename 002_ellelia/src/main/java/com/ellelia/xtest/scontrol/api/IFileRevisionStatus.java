package com.ellelia.xtest.scontrol.api;

/**
 * File status that knows the working revision of the file.
 */
public interface IFileRevisionStatus extends IFileStatus {

  /**
   * @return the name of the working revision
   */
  String getWorkingRevision();

  /**
   * @return details of the working revision or <code>null</code> if not known
   */
  RevisionInfo getWorkingRevisionInfo();
}
