package com.ellelia.xtest.scontrol.tfs.api;

/**
 * Kinds of items.
 */
public enum TFSItemType {
  /**
   * Any is for query filters such as getExtendedItems, where it matches both files and folders.
   */
  File, Folder, Any
}
