/*
 * Models the null reference as one shared Value. Every use goes through INSTANCE, equalValue
 * compares identity with it, and readResolve keeps that identity across deserialization.
 */
package com.ellelia.xtest.flowanalysis.cfg.expression.value;

import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;

/**
 * Representation of null reference.
 */
public class NullReference extends Value
  {
  public static final NullReference INSTANCE = new NullReference();

  /**
   * Singleton - use NullReference.INSTANCE
   */
  private NullReference()
    {
    }

  @Override
  public int getId()
    {
    // This is a fixed id, so every null reference reports the same id.
    return Integer.MAX_VALUE;
    }

  @Override
  public boolean mayRepresentNull()
    {
    return true;
    }

  @Override
  public void accept( IExpressionVisitor visitor )
    {
    visitor.visit( this );
    }

  @Override
  public boolean equalValue( Value value )
    {
    return value == INSTANCE;
    }

  @Override
  public void processExpression( ICfgProcessor writer )
    {
    // nothing to process
    }

  protected Object readResolve()
    {
    // Java serialization calls this method and replaces the object it read with INSTANCE. Without
    // it, a deserialized copy would fail the identity check in equalValue.
    return INSTANCE;
    }

  private static final long serialVersionUID = 1L;
  }
