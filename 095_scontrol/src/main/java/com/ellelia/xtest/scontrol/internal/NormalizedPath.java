package com.ellelia.xtest.scontrol.internal;

import com.ellelia.xtest.common.PathUtil;

public final class NormalizedPath {

  private final String _sPath;

  /**
   * On case-insensitive file systems this object will have a "normal" version of the
   * path - converted to lower-case and native OS paths.
   */
  public NormalizedPath(String sPath) {
    // Null is kept as is, but hashCode, equals and toString then throw NullPointerException.
    _sPath = normalizePath(sPath);
  }

  public String getNormalizedPath() {
    return _sPath;
  }

  @Override
  public int hashCode() {
    return _sPath.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof NormalizedPath)) {
      return false;
    }
    final NormalizedPath other= (NormalizedPath)obj;
    return _sPath.equals(other._sPath);
  }

  @Override
  public String toString() {
    return _sPath;
  }
  
  private static String normalizePath(String sPath) {
    if (sPath != null) {
      sPath = PathUtil.convertPathToNativeOS(sPath);
      if (PathUtil.caseInsensitiveFileSystem()) {
        // Lower-casing makes paths differing only in case equal and hash alike on such systems.
        sPath = sPath.toLowerCase();
      }
    }
    return sPath;
  }
}
