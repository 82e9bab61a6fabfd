/*
 * Variable local to a method's execution, built through the typed constructor only with a
 * LocalScope, and otherwise relying on ScopedVariable and NamedVariable for name, flags, scope and
 * serialization.
 */
package com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped;

import com.ellelia.xtest.flowanalysis.cfg.expression.scope.LocalScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Represents a local variable to a method execution context.
 */
public class LocalVariable extends ScopedVariable
{
  private static final long serialVersionUID = 1;

  public LocalVariable( ICfgReadProcessor reader )
  {
    super( reader );
  }

  public LocalVariable( IModelGeneralType type, String sName, LocalScope scope, long flags )
  {
    super( type, sName, scope, flags );
  }

  @Override
  public void processExpression( ICfgProcessor writer )
  {
    // Adds no fields of its own, so the output is exactly the inherited name and flags.
    super.processExpression( writer );
  }

  @Override
  public void accept( IExpressionVisitor visitor )
  {
    // Selects the visitor's LocalVariable overload.
    visitor.visit( this );
  }

  public final static LocalVariable[] EMPTY = new LocalVariable[ 0 ];
}
