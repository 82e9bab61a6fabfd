/*
 * Adapts an SDK item to IItem by forwarding its version, author, comment and time properties.
 * toFile gives an IFile view when the item is an SDK File.
 */
package com.ellelia.xtest.scontrol.internal.starteam.sdk;

import com.ellelia.xtest.scontrol.internal.starteam.api.IFile;
import com.ellelia.xtest.scontrol.internal.starteam.api.IItem;
import com.starbase.starteam.File;
import com.starbase.starteam.Item;
import com.starbase.util.OLEDate;

public class ItemImpl implements IItem {

  private final Item _item;

  public ItemImpl(Item item_) {
    _item = item_;
  }

  /**
   * {@inheritDoc}
   */
  public IFile toFile() {
    // Returns null for any item that is not an SDK File, so callers should check the result before
    // using the file API.
    return _item instanceof File ? new FileImpl((File)_item) : null;
  }

  /**
   * {@inheritDoc}
   */
  public String getDotNotation() {
    return _item.getDotNotation();
  }

  /**
   * {@inheritDoc}
   */
  public long getModifiedTime() {
    // The SDK OLEDate is reduced to its getLongValue result, and the date object is not
    // null-checked first.
    OLEDate modifiedTime = _item.getModifiedTime();
    return modifiedTime.getLongValue();
  }

  /**
   * {@inheritDoc}
   */
  public int getModifiedBy() {
    return _item.getModifiedBy();
  }

  /**
   * {@inheritDoc}
   */
  public int getViewVersion() {
    return _item.getViewVersion();
  }

  /**
   * {@inheritDoc}
   */
  public String getComment() {
    return _item.getComment();
  }
}
