package com.ellelia.xtest.scontrol.api.extensions;

import java.io.Serializable;

/**
 * An entry of a repository directory listing: a file or a directory path.
 */
public class ListFilesResult implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String _sPath;

  private final boolean _bDir;

  /**
   * Instances come only from createFile and createDir, and the kind is fixed at creation.
   */
  private ListFilesResult( String sPath, boolean bDir ) {
    _sPath = sPath;
    _bDir = bDir;
  }

  public static ListFilesResult createFile( String sPath ) {
    return new ListFilesResult( sPath, false );
  }

  public static ListFilesResult createDir( String sPath ) {
    return new ListFilesResult( sPath, true );
  }

  public String getPath() {
    return _sPath;
  }

  public boolean isFile() {
    return !_bDir;
  }

  public boolean isDir() {
    return _bDir;
  }

  @Override
  public String toString() {
    // "D " marks a directory and "F " a file, e.g. "D trunk/src".
    return (_bDir ? "D " : "F ") + _sPath; //$NON-NLS-1$ //$NON-NLS-2$
  }
}
