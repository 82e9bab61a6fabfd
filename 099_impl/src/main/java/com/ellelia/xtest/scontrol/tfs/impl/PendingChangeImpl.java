/*
 * Wraps a TFS SDK pending change, converting its change type to the API enum and exposing its
 * content hash; the raw change stays reachable within the package through getChange.
 */
package com.ellelia.xtest.scontrol.tfs.impl;

import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ChangeType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.PendingChange;
import com.ellelia.xtest.scontrol.tfs.api.IPendingChange;
import com.ellelia.xtest.scontrol.tfs.api.TFSChangeType;

import java.util.Arrays;

public class PendingChangeImpl implements IPendingChange {

  public PendingChangeImpl(PendingChange change) {
    _change = change;
  }

  PendingChange getChange() {
    return _change;
  }

  @Override
  public TFSChangeType getChangeType() {
    ChangeType changeType = _change.getChangeType();
    TFSChangeType type = Converters.getTfsChangeType(changeType);
    Logger.log("PendingChangeImpl.getChangeType", new String[]{}, type);    
    return type;
  }

  @Override
  public byte[] getHashValue() {
    byte[] hash = _change.getHashValue();
    // A missing hash becomes an empty array, so callers never get null.
    if (hash == null) {
      hash = new byte[0];
    }
    // The hash bytes are logged as a signed decimal list such as "[1, -2]".
    Logger.log("PendingChangeImpl.getHashValue", new String[]{}, Arrays.toString(hash));
    return hash;
  }

  private final PendingChange _change;

}
