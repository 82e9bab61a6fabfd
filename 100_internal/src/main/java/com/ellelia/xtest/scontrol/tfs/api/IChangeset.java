package com.ellelia.xtest.scontrol.tfs.api;

/**
 * A changeset.
 */
public interface IChangeset {

  int getChangesetId();

  String getOwner();

  String getComment();

  /**
   * @return the creation date in milliseconds
   */
  long getCreationDate();

  /**
   * Filled for changesets from queryHistory, which returns them with their changes.
   */
  IChange[] getChanges();
}
