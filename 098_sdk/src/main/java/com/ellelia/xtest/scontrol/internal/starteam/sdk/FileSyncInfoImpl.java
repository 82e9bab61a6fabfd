/*
 * Adapts SDK FileSyncInfo to IFileSyncInfo and exposes only its revision identifier. That
 * identifier is wrapped in a new RevisionIdentifierImpl on every call, with no null check on the
 * SDK value.
 */
package com.ellelia.xtest.scontrol.internal.starteam.sdk;

import com.ellelia.xtest.scontrol.internal.starteam.api.IFileSyncInfo;
import com.ellelia.xtest.scontrol.internal.starteam.api.IRevisionIdentifier;
import com.starbase.starteam.FileSyncInfo;

public class FileSyncInfoImpl implements IFileSyncInfo {

  private final FileSyncInfo _fileSyncInfo;

  public FileSyncInfoImpl(FileSyncInfo fileSyncInfo_) {
    _fileSyncInfo = fileSyncInfo_;
  }

  /**
   * {@inheritDoc}
   */
  public IRevisionIdentifier getRevisionIdentifier() {
    return new RevisionIdentifierImpl(_fileSyncInfo.getRevisionIdentifier());
  }
}
