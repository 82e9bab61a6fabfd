/*
 * Adapts an SDK edit list to IEditList by wrapping each SDK edit in an EditImpl when the changes
 * are read.
 */
package com.ellelia.xtest.scontrol.internal.starteam.sdk;

import com.ellelia.xtest.scontrol.internal.starteam.api.IEdit;
import com.ellelia.xtest.scontrol.internal.starteam.api.IEditList;
import com.starbase.diff.Edit;
import com.starbase.diff.EditList;

public class EditListImpl implements IEditList {

  private final EditList _diff;

  public EditListImpl(EditList diff_) {
    _diff = diff_;
  }

  /**
   * {@inheritDoc}
   */
  public IEdit[] getChanges() {
    // A null array from the SDK is returned as null. Otherwise the result keeps the SDK's length
    // and order, and fresh EditImpl wrappers are built on every call.
    Edit[] aChanges = _diff.getChanges();
    if (aChanges == null) {
      return null;
    }
    IEdit[] aResult = new IEdit[aChanges.length];
    for (int i = 0; i < aChanges.length; ++i) {
      aResult[i] = new EditImpl(aChanges[i]);
    }
    return aResult;
  }

}
