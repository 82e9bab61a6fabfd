/*
 * Represents a value about which nothing is known. It is equal only to itself. Its id is not
 * stored but is handed out by the shared IdCalculator. It carries no data, so processExpression
 * writes nothing.
 */
package com.ellelia.xtest.flowanalysis.cfg.expression.value;

import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.cfg.id.IdCalculator;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;

public final class UnknownValue extends Value
  {

  @Override
  public boolean equalValue( Value value )
    {
    return this == value;
    }

  @Override
  public final int getId()
    {
    return IdCalculator.get().getId( this );
    }

  @Override
  public final String toString()
    {
    // Prints as 'U' followed by the id, for example U7 when the calculator assigns 7.
    return Character.toString( 'U' ) + getId();
    }

  @Override
  public void processExpression( ICfgProcessor writer )
    {
    // nothing to process
    }

  @Override
  public void accept( IExpressionVisitor visitor )
    {
    visitor.visit( this );
    }

  private static final long serialVersionUID = 1L;

  public static UDeepCloning.ElementCloner<UnknownValue> UNKNOWN_VALUE_CLONER = new UDeepCloning.ElementCloner<>();
  }
