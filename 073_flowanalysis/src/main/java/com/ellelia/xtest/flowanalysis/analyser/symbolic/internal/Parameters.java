/*
 * Holds the method parameters of one parameter scope, with an optional link to an enclosing scope
 * that callers walk through getEnclosing.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;

import java.util.IdentityHashMap;

/**
 * The <code>ScopeVariables</code> implementation that collects method parameters for a variable scope.
 */
public class Parameters extends ScopeVariables
{
  private ScopeVariables _enclosing = null;

  public Parameters( MethodParameterScope owner ) {
    super( owner );
  }

  public Parameters( MethodParameterScope owner, ScopeVariables enclosing ) {
    super( owner );
    _enclosing = enclosing;
  }

  public ScopeVariables getEnclosing() {
    return _enclosing;
  }

  @Override
  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    // After the base class deep clone, the enclosing link is swapped for its clone from the shared
    // map, so a cloned chain refers to cloned scopes and not the originals.
    Parameters clone = (Parameters)super.deepClone( clones );
    if( _enclosing != null ) {
      clone._enclosing = UDeepCloning.getClone( clones, _enclosing );
    }
    return clone;
  }
}
