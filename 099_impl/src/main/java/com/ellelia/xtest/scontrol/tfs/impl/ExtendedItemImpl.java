/*
 * Wraps a TFS SDK extended item together with the workspace it was queried in, exposing its type,
 * pending change, paths and versions as API values. The workspace is used only to resolve a local
 * path the item itself lacks. Each getter logs its result.
 */
package com.ellelia.xtest.scontrol.tfs.impl;

import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ChangeType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ExtendedItem;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Workspace;
import com.ellelia.xtest.scontrol.tfs.api.IExtendedItem;
import com.ellelia.xtest.scontrol.tfs.api.TFSChangeType;
import com.ellelia.xtest.scontrol.tfs.api.TFSItemType;

public class ExtendedItemImpl implements IExtendedItem {

  ExtendedItemImpl(ExtendedItem item, Workspace workspace) {
    _item = item;
    _workspace = workspace;
  }

  @Override
  public TFSItemType getItemType() {
    TFSItemType type = Converters.getTfsItemType(_item.getItemType());
    Logger.log("ExtendedItemImpl.getItemType", new String[]{}, type);    
    return type;
  }

  @Override
  public TFSChangeType getChangeType() {
    // The pending change flags go through the same priority mapping as committed changes.
    ChangeType changeType = _item.getPendingChange();
    TFSChangeType type = Converters.getTfsChangeType(changeType);
    Logger.log("ExtendedItemImpl.getChangeType", new String[]{}, type);    
    return type;
  }

  @Override
  public String getLocalPath() {
    String sPath = _item.getLocalItem();
    // With no local item, the local path is derived from the server path through the workspace's
    // mappings.
    if (sPath == null) {
      sPath = _workspace.getMappedLocalPath(_item.getSourceServerItem());
    }
    Logger.log("ExtendedItemImpl.getLocalPath", new String[]{}, sPath);    
    return sPath;
  }

  @Override
  public String getSourceServerItem() {
    String path = _item.getSourceServerItem();
    Logger.log("ExtendedItemImpl.getSourceServerItem", new String[]{}, path);    
    return path;
  }

  @Override
  public int getDeletionId() {
    int id = _item.getDeletionID();
    Logger.log("ExtendedItemImpl.getDeletionId", new String[]{}, Integer.valueOf(id));    
    return id;
  }

  @Override
  public int getLocalVersion() {
    int version = _item.getLocalVersion();
    // A local version of 0 is replaced by the latest version, e.g. local 0 and latest 42 yields
    // 42, so 0 comes back only when the latest version is also 0.
    if (version == 0) {
      version = _item.getLatestVersion();
    }
    Logger.log("ExtendedItemImpl.getLocalVersion", new String[]{}, Integer.valueOf(version));    
    return version;
  }

  @Override
  public int getLatestVersion() {
    int version = _item.getLatestVersion();
    Logger.log("ExtendedItemImpl.getLatestVersion", new String[]{}, Integer.valueOf(version));    
    return version;
  }

  private final ExtendedItem _item;
  private final Workspace _workspace;

}
