package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.language.api.IModelMethod;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Methods whose call information the analysis asked for: the methods whose possible call targets
 * (overriders) were looked up and the methods whose callers were looked up (exits to the caller).
 * The answers themselves are stored by {@link MethodCallsTracker} keyed by method.
 */
public class MethodCallsData implements Serializable {

  private static final long serialVersionUID = 1L;

  static final MethodCallsData EMPTY = new MethodCallsData( new IModelMethod[0], new IModelMethod[0] );

  private final IModelMethod[] _virtualMethods;
  private final IModelMethod[] _exitedMethods;

  public MethodCallsData( IModelMethod[] virtualMethods, IModelMethod[] exitedMethods ) {
    _virtualMethods = virtualMethods;
    _exitedMethods = exitedMethods;
  }

  public IModelMethod[] getVirtualMethods() {
    return _virtualMethods;
  }

  public IModelMethod[] getExitedMethods() {
    return _exitedMethods;
  }

  /**
   * @return data holding the methods of both, without duplicates
   */
  public MethodCallsData merge( MethodCallsData other ) {
    // Merging with null returns this same instance, not a copy.
    if( other == null ) {
      return this;
    }
    return new MethodCallsData( join( _virtualMethods, other._virtualMethods ),
                                join( _exitedMethods, other._exitedMethods ) );
  }

  private static IModelMethod[] join( IModelMethod[] first, IModelMethod[] second ) {
    // A LinkedHashSet drops duplicates and keeps first-seen order: [a, b] joined with [b, c] gives
    // [a, b, c].
    Set<IModelMethod> result = new LinkedHashSet<IModelMethod>();
    for( IModelMethod method : first ) {
      result.add( method );
    }
    for( IModelMethod method : second ) {
      result.add( method );
    }
    return result.toArray( new IModelMethod[result.size()] );
  }
}
