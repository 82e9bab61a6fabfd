/*
 * Wraps a URI as a path context with no parent and no children that is always a leaf. Its path is
 * the URI's ASCII string form. Equality, hashing, the descendant tests and the single path segment
 * are all built on that string, so two contexts whose URIs give the same ASCII form are equal.
 */
package com.ellelia.xtest.common.path;

import java.net.URI;

public class RemoteContext implements IPathContext {

  private URI _contextUri = null;

  /**
   * The URI is stored as given; a null URI is accepted here but makes getPath, and every method
   * built on it, throw a NullPointerException.
   */
  public RemoteContext( URI uri ) {
    _contextUri = uri;
  }

  public URI getURI() {
    return _contextUri;
  }

  /**
   * @see com.ellelia.xtest.common.path.IPathContext#getChildContexts()
   */
  public IPathContext[] getChildContexts() {
    return new IPathContext[0];
  }

  /**
   * @see com.ellelia.xtest.common.path.IPathContext#getParentContext()
   */
  public IPathContext getParentContext() {
    return null;
  }

  /**
   * @see com.ellelia.xtest.common.path.IPathContext#getPath()
   */
  public String getPath() {
    return _contextUri.toASCIIString();
  }

  /**
   * @see com.ellelia.xtest.common.path.IPathContext#getPathSegments()
   */
  public String[] getPathSegments() {
    return new String[]{ getPath() };
  }

  /**
   * @see com.ellelia.xtest.common.path.IPathContext#isDescendantContext(com.ellelia.xtest.common.path.IPathContext)
   */
  public boolean isDescendantContext( IPathContext pathContext ) {
    if( !(pathContext instanceof RemoteContext) ) {
      return false;
    }
    // A remote context has no hierarchy, so being a descendant means being equal: only an
    // identical path string matches.
    return pathContext.getPath().equals( getPath() );
  }

  /**
   * @see com.ellelia.xtest.common.path.IPathContext#isDescendantPath(java.lang.String)
   */
  public boolean isDescendantPath( String sPath ) {
    // A null argument throws a NullPointerException here, whereas the context variant returns
    // false for null through its instanceof check.
    return sPath.equals( getPath() );
  }

  /**
   * @see com.ellelia.xtest.common.path.IPathContext#isLeafPath()
   */
  public boolean isLeafPath() {
    return true;
  }

  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals( Object obj ) {
    if( !(obj instanceof RemoteContext) ) {
      return false;
    }
    return getPath().equals( ((RemoteContext)obj).getPath() );
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    return getPath().hashCode();
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return new StringBuilder().append( "RemoteContext:" ).append( getPath() ).toString();
  }

  /**
   * Returns the storage id for remote context.
   * See {@link #CONTEXT_STORAGE_ID_REMOTE}.
   * 
   * @see com.ellelia.xtest.common.path.IPathContext#getStorageId()
   */
  public String getStorageId() {
    return CONTEXT_STORAGE_ID_REMOTE;
  }
}
