package com.ellelia.xtest.scontrol;

import com.ellelia.xtest.scontrol.api.IRepositoryPath;

/**
 * Repository path given by its plain external form (for example a Subversion URL or a path
 * relative to the repository root). Used for source controls without a path type of their own.
 */
public class RepositoryPath implements IRepositoryPath {

  private static final long serialVersionUID = 1L;

  private final String _sPath;

  public RepositoryPath( String sPath ) {
    // Null becomes "", so the methods need no null checks and new RepositoryPath(null) equals new
    // RepositoryPath("").
    _sPath = sPath != null ? sPath : ""; //$NON-NLS-1$
  }

  @Override
  public String toExternalForm() {
    return _sPath;
  }

  @Override
  public String toDisplayForm() {
    return _sPath;
  }

  /**
   * The last segment, after the last '/' or '\'.
   */
  @Override
  public String getFileName() {
    // With no separator idx is -1 and the whole path is returned; a trailing separator gives "".
    int idx = Math.max( _sPath.lastIndexOf( '/' ), _sPath.lastIndexOf( '\\' ) );
    return _sPath.substring( idx + 1 );
  }

  @Override
  public boolean equalsPath( IRepositoryPath path ) {
    // Compares external forms with any IRepositoryPath type, whereas equals only matches a
    // RepositoryPath.
    return (path != null) && _sPath.equals( path.toExternalForm() );
  }

  @Override
  public boolean equals( Object obj ) {
    if( this == obj ) {
      return true;
    }
    if( !(obj instanceof RepositoryPath) ) {
      return false;
    }
    return _sPath.equals( ((RepositoryPath)obj)._sPath );
  }

  @Override
  public int hashCode() {
    return _sPath.hashCode();
  }

  @Override
  public String toString() {
    return _sPath;
  }
}
