/*
 * Scope variables that keep a link to the enclosing scope's variables, set at construction and
 * possibly null. Deep cloning clones the base part, then replaces the link with its clone from the
 * shared identity map, so a cloned chain points at cloned enclosing scopes.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;

import java.util.IdentityHashMap;

public final class LocalVariables extends ScopeVariables {

  private ScopeVariables _enclosing = null;

  public LocalVariables(
    VariableVisibilityScope scope,
    ScopeVariables enclosing) {

    super(scope);
    _enclosing = enclosing;
  }

  @Override
  public ScopeVariables getEnclosing() {
    return _enclosing;
  }

  @Override
  public IDeepCloneable deepClone(IdentityHashMap dict) throws CloneNotSupportedException {
    LocalVariables clone = (LocalVariables)super.deepClone(dict);

    if (_enclosing != null) {
      clone._enclosing = UDeepCloning.getClone(dict, _enclosing);
    }

    return clone;
  }
}
