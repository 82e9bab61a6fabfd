package com.ellelia.xtest.scontrol.tfs.api;

/**
 * An item (file or folder) of the server.
 */
public interface IItem {

  TFSItemType getItemType();

  /**
   * @return 0 for an item that is not deleted
   */
  int getDeletionId();

  /**
   * The server path of the item; IExtendedItem also carries a local path.
   */
  String getServerItem();

  /**
   * @return the changeset of the item version
   */
  int getChangesetId();
}
