package com.ellelia.xtest.common.path;

import com.ellelia.xtest.common.PathUtil;

/**
 * Base implementation of a path context.
 */
public abstract class AbstractPathContext implements IPathContext {

  /**
   * Never null after construction; equals, hashCode and the parent lookup depend on it.
   */
  private String _sPath = null;
  /**
   * Held as a String so it can be passed to lastIndexOf and PathUtil.splitPath directly.
   */
  private String _sSeparator = null;

  public static final char DEFAULT_PATH_SEPARATOR = '/';

  /**
   * Construct using default '/' path separator.
   * @param sPath The full path value for this context.
   */
  protected AbstractPathContext( String sPath ) {
    this( sPath, DEFAULT_PATH_SEPARATOR );
  }

  /**
   * Constructor.
   * @param sPath The full path value for this context.
   * @param chDirectorySeparator The delimiter used for this path value
   */
  protected AbstractPathContext( String sPath, char chDirectorySeparator ) {
    // Rejected early so that later calls never need to check for a null path.
    if( sPath == null ) {
      throw new IllegalArgumentException( "Null path received." );
    }

    _sPath = sPath;
    _sSeparator = String.valueOf( chDirectorySeparator );
  }

  /**
   * @see com.ellelia.xtest.common.path.IPathContext#getPath()
   */
  public String getPath() {
    return _sPath;
  }

  /**
   * @see com.ellelia.xtest.common.path.IPathContext#getParentContext()
   */
  public IPathContext getParentContext() {
    // Each call builds a new context through createContext; no parent is cached.
    String sParentPath = getParentPath();
    if( sParentPath == null ) {
      return null;
    }
    return createContext( sParentPath );
  }

  /**
   * @see com.ellelia.xtest.common.path.IPathContext#isDescendantPath(java.lang.String)
   */
  public boolean isDescendantPath( String sPath ) {
    // Prefix test that must end on a separator boundary, so "/a/bc" is not a descendant of "/a/b",
    // and a path is a descendant of itself.
    return _sPath.startsWith( sPath )
        && ( _sPath.length() == sPath.length() || sPath.endsWith( _sSeparator )
            || _sPath.startsWith( _sSeparator, sPath.length() ) );
  }

  /**
   * @see com.ellelia.xtest.common.path.IPathContext#getPathSegments()
   */
  public String[] getPathSegments() {
    return PathUtil.splitPath( _sPath, _sSeparator );
  }

  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals( Object object ) {
    // Equality uses only the path string, so two subclasses with the same path compare equal here;
    // the separator is ignored.
    if( this == object ) {
      return true;
    }
    if( null == object ) {
      return false;
    }
    if( !(object instanceof AbstractPathContext) ) {
      return false;
    }

    AbstractPathContext context = (AbstractPathContext)object;
    return _sPath.equals( context._sPath );
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // Kept consistent with equals, which also compares only the path string.
    return _sPath.hashCode();
  }

  /**
   * Returns the storage id for resource context.
   * See {@link #CONTEXT_STORAGE_ID_RESOURCE}.
   * 
   * @see com.ellelia.xtest.common.path.IPathContext#getStorageId()
   */
  public String getStorageId() {
    return CONTEXT_STORAGE_ID_RESOURCE;
  }

  /**
   * Called by getParentContext with the text before the last separator; subclasses decide the
   * concrete type.
   */
  protected abstract IPathContext createContext( String sPath );

  private String getParentPath() {
    // For "a/b/c" with '/', idx is 3 and the parent is "a/b"; "/a" gives the empty string "", and
    // a path with no separator has no parent.
    int idx = _sPath.lastIndexOf( _sSeparator );
    if( 0 > idx ) {
      return null;
    }
    return _sPath.substring( 0, idx );
  }

}
