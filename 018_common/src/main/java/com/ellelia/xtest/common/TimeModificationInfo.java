package com.ellelia.xtest.common;

/**
 * Identity of a file version: the unique key of the file and the time it was last modified.
 */
public class TimeModificationInfo {

  private final String _sKey;
  private final long _lModificationTime;

  public TimeModificationInfo(String sKey, long lModificationTime) {
    _sKey = sKey;
    _lModificationTime = lModificationTime;
  }

  public String getKey() {
    return _sKey;
  }

  public long getModificationTime() {
    return _lModificationTime;
  }
}
