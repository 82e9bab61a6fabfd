package com.ellelia.xtest.common.path;

import com.ellelia.xtest.common.api.ITestableInput;

/**
 * Testable input given only by a path ('/'-separated, possibly relative), for results whose location is not a file
 * on this machine.
 */
public class PathInput implements ITestableInput {

  private final String _sPath;

  public PathInput( String sPath ) {
    _sPath = sPath;
  }

  /** @return the path of this input */
  public String getPath() {
    return _sPath;
  }

  /** @return the last segment of the path */
  @Override
  public String getName() {
    String sPath = _sPath;
    // Strips trailing slashes but keeps a lone "/". For example, "a/b/" gives "b" and "/" gives
    // "". A path without '/' is returned whole.
    while( sPath.endsWith( "/" ) && sPath.length() > 1 ) { //$NON-NLS-1$
      sPath = sPath.substring( 0, sPath.length() - 1 );
    }
    return sPath.substring( sPath.lastIndexOf( '/' ) + 1 );
  }

  @Override
  public boolean equals( Object obj ) {
    // Compares the raw strings, so "a/b" and "a/b/" are different inputs.
    return ( obj instanceof PathInput ) && _sPath.equals( ( (PathInput)obj )._sPath );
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
