package com.ellelia.xtest.scontrol.tfs.api;

/**
 * An item with its state in a workspace.
 */
public interface IExtendedItem {

  TFSItemType getItemType();

  /**
   * @return the pending change of the item in the workspace
   */
  TFSChangeType getChangeType();

  String getLocalPath();

  String getSourceServerItem();

  /**
   * Compare with IItem.getDeletionId, where 0 marks an item that is not deleted.
   */
  int getDeletionId();

  /**
   * @return the version in the workspace
   */
  int getLocalVersion();

  /**
   * @return the latest version on the server
   */
  int getLatestVersion();
}
