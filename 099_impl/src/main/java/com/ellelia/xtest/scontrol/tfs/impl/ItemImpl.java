/*
 * Wraps a TFS SDK item as IItem, passing through its server path, deletion id and changeset id and
 * converting its item type to the API enum, logging each result when verbose logging is on.
 */
package com.ellelia.xtest.scontrol.tfs.impl;

import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item;
import com.ellelia.xtest.scontrol.tfs.api.IItem;
import com.ellelia.xtest.scontrol.tfs.api.TFSItemType;

public class ItemImpl implements IItem {

  ItemImpl(Item item) {
    _item = item;
  }

  @Override
  public TFSItemType getItemType() {
    // SDK item types other than file and folder map to Any.
    TFSItemType type = Converters.getTfsItemType(_item.getItemType());
    Logger.log("ItemImpl.getItemType", new String[]{}, type);        
    return type;
  }

  @Override
  public int getDeletionId() {
    int id = _item.getDeletionID();
    Logger.log("ItemImpl.getDeletionId", new String[]{}, Integer.valueOf(id));
    return id;
  }

  @Override
  public String getServerItem() {
    String path = _item.getServerItem();
    Logger.log("ItemImpl.getServerItem", new String[]{}, path);
    return path;
  }

  @Override
  public int getChangesetId() {
    int id = _item.getChangeSetID();
    Logger.log("ItemImpl.getChangesetId", new String[]{}, Integer.valueOf(id));    
    return id;
  }

  private final Item _item;

}
