/*
 * Wraps one TFS SDK change from a changeset, exposing its item and its change type converted to
 * the API enum, and logging each result when verbose logging is on.
 */
package com.ellelia.xtest.scontrol.tfs.impl;

import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Change;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ChangeType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item;
import com.ellelia.xtest.scontrol.tfs.api.IChange;
import com.ellelia.xtest.scontrol.tfs.api.IItem;
import com.ellelia.xtest.scontrol.tfs.api.TFSChangeType;

public class ChangeImpl implements IChange {

  ChangeImpl(Change change) {
    _change = change;
  }

  @Override
  public IItem getItem() {
    Item item = _change.getItem();
    Logger.log("ChangeImpl.getItem", new String[]{}, item);
    // Each call returns a new wrapper around the same SDK item.
    return new ItemImpl(item);
  }

  @Override
  public TFSChangeType getChangeType() {
    ChangeType changeType = _change.getChangeType();
    // Combined change flags collapse to one value; Converters.getTfsChangeType sets the order of
    // precedence.
    TFSChangeType type = Converters.getTfsChangeType(changeType);
    Logger.log("ChangeImpl.getChangeType", new String[]{}, type);
    return type;
  }

  private final Change _change;

}
