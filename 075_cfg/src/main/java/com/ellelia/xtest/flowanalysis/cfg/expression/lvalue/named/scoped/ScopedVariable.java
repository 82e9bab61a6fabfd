/*
 * Abstract named variable tied to a visibility scope, which can be replaced through setScope. The
 * reader constructor restores only the inherited name and flags, so the scope has to be attached
 * afterwards.
 */
package com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped;

import com.ellelia.xtest.flowanalysis.cfg.expression.IScopedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.NamedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Represents a variable that is in a particular scope.
 */
abstract public class ScopedVariable extends NamedVariable implements IScopedVariable
{
  private static final long serialVersionUID = 1L;

  /**
   * Public and mutable, while the accessors are final, so subclasses cannot redirect scope reads.
   */
  public VariableVisibilityScope _scope;

  protected ScopedVariable( ICfgReadProcessor reader )
  {
    super( reader );
  }

  protected ScopedVariable( IModelGeneralType type, String name, VariableVisibilityScope scope,
                            long flags )
  {
    super( type, name, flags );
    _scope = scope;
  }

  @Override
  final public VariableVisibilityScope getScope()
  {
    return _scope;
  }

  @Override
  final public void setScope( VariableVisibilityScope scope )
  {
    _scope = scope;
  }

  protected Object readResolve()
  {
    // Re-interns the name after reading and keeps this instance, unlike GlobalVariable, which
    // swaps in a cached one.
    internName();
    return this;
  }
}
