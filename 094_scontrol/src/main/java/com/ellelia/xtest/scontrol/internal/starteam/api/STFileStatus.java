/*
 * A fixed set of two file status constants, MODIFIED and CURRENT. The private constructor allows
 * no other instances, so statuses can be compared by reference.
 */
package com.ellelia.xtest.scontrol.internal.starteam.api;

public final class STFileStatus {

  private final String _sFileStatus;

  private STFileStatus(String sFileStatus) {
    _sFileStatus = sFileStatus;

  }

  @Override
  public String toString() {
    return "FileStatus [_sFileStatus=" + _sFileStatus + "]"; //$NON-NLS-1$ //$NON-NLS-2$
  }

  public static final STFileStatus FILE_MODIFIED = new STFileStatus("MODIFIED"); //$NON-NLS-1$

  public static final STFileStatus FILE_CURRENT = new STFileStatus("CURRENT"); //$NON-NLS-1$

}
