package com.ellelia.xtest.scontrol.tfs.api;

/**
 * A pending change of a workspace.
 */
public interface IPendingChange {

  /**
   * Uses the same TFSChangeType values as IChange and IExtendedItem.
   */
  TFSChangeType getChangeType();

  /**
   * @return the hash of the version the change is based on (empty if not known)
   */
  byte[] getHashValue();
}
