/*
 * Immutable triple tying a coverage item reference string to its CoverableItem and an int hash;
 * CvgItemWithTests extends it.
 */
package com.ellelia.xtest.testimpact.utils;

import com.ellelia.xtest.coverage.api.results.CoverableItem;

public class CvgItem {

  private final String        _sItemRef;
  private final CoverableItem _item;
  private final int           _itemHash;

  public CvgItem(String sItemRef, CoverableItem item, int itemHash) {
    _sItemRef = sItemRef;
    _item     = item;
    _itemHash = itemHash;
  }

  public CoverableItem getItem() {
    return _item;
  }

  public int getItemHash() {
    return _itemHash;
  }

  public String getItemRef() {
    return _sItemRef;
  }

}
