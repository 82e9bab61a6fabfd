/*
 * Builds path contexts whose only child is the context they were reached from. Each call to
 * getParentContext creates a new parent holding the current context as its single child. The
 * descendant test on contexts follows that one-child chain downward, and a context made straight
 * from a path has no children, so it is a leaf.
 */
package com.ellelia.xtest.common.path;

/**
 * Simple path context that keeps the chain of child contexts it was created from.
 */
public class SimplePathContext extends AbstractPathContext {

  private final SimplePathContext[] _aChildren;

  /**
   * Constructor.
   * @param sPath The full path value for this context.
   */
  public SimplePathContext( String sPath ) {
    this( sPath, null );
  }

  /**
   * The child is the context this parent was derived from; null means a fresh context with no
   * chain.
   */
  private SimplePathContext( String sPath, SimplePathContext child ) {
    super( sPath );

    if( child == null ) {
      _aChildren = _EMPTY_CHILDREN;
    }
    else {
      _aChildren = new SimplePathContext[]{child};
    }
  }

  /**
   * @see com.ellelia.xtest.common.path.IPathContext#getChildContexts()
   */
  public IPathContext[] getChildContexts() {
    return _aChildren;
  }

  /**
   * @see com.ellelia.xtest.common.path.IPathContext#isDescendantContext(com.ellelia.xtest.common.path.IPathContext)
   */
  public boolean isDescendantContext( IPathContext context ) {
    if( !(context instanceof SimplePathContext) ) {
      return false;
    }
    if( equals( context ) ) {
      return true;
    }
    SimplePathContext[] aChildren = _aChildren;
    // Example: from "/a/b", the parent "/a" holds child "/a/b", and the parent of "/a" is ""
    // holding child "/a". So the "" context matches "/a/b" on the second step. The parent of "" is
    // null, so the chain ends there.
    while( aChildren.length > 0 ) {
      if( context.equals( aChildren[0] ) ) {
        return true;
      }
      aChildren = aChildren[0]._aChildren;
    }
    return false;
  }

  /**
   * @see com.ellelia.xtest.common.path.IPathContext#isLeafPath()
   */
  public boolean isLeafPath() {
    if( _aChildren.length == 0 ) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * @see com.ellelia.xtest.common.path.AbstractPathContext#createContext(java.lang.String)
   */
  protected IPathContext createContext( String sPath ) {
    return new SimplePathContext( sPath, this );
  }

  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals( Object object ) {
    if( !(object instanceof SimplePathContext) ) {
      return false;
    }
    return super.equals( object );
  }

  private static final SimplePathContext[] _EMPTY_CHILDREN = new SimplePathContext[0];
}
