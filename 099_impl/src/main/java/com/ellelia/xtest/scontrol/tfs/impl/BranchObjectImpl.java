/*
 * Wraps a TFS SDK branch object and derives its name from the last segment of its root item's
 * server path.
 */
package com.ellelia.xtest.scontrol.tfs.impl;

import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.BranchObject;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemIdentifier;
import com.ellelia.xtest.scontrol.tfs.api.IBranchObject;

public class BranchObjectImpl implements IBranchObject {

  public BranchObjectImpl(BranchObject branch) {
    _branch = branch;
  }

  @Override
  public String getName() {
    String sName = "";
    ItemIdentifier itemId = _branch.getProperties().getRootItem();
    if (itemId != null) {
      sName = itemId.getItem();
      // Example: "$/Proj/Main" has its last '/' at 6, giving "Main"; with no root item the name
      // stays empty.
      final int index = sName.lastIndexOf('/');
      if (index > 0) {
        sName = sName.substring(index + 1);
      }
    }
    return sName;
  }
    
  private final BranchObject _branch;

}
