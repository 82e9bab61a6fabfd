package com.ellelia.xtest.flowanalysis.cfg.expression.provider;

import com.ellelia.xtest.flowanalysis.cfg.expression.constant.BooleanConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.DecimalConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * This value provider will give default values for all types.
 * {@code null} for references, zero for numbers and {@code false}
 * for booleans.
 */
public class DefaultValueProvider
  extends AbstractValueProvider
{  
  private static final long serialVersionUID = -8203697227048424127L;

  /**
   * Use {@link #INSTANCE} instead.
   */
  private DefaultValueProvider()
  {
    // prevent subclasses
  }
  
  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    return "DefaultValueProvider";
  }
  
  /**
   * @see AbstractValueProvider#getValueInternal(IModelGeneralType)
   */
  @Override
  protected Value getValueInternal( IModelGeneralType type )
  {
    if ( UModelGeneralType.isBoolean( type ) )
    {
      // Boolean is checked before numeric types so it gets false rather than an integer zero.
      return BooleanConstant.get( type, false );
    }
    
    if ( UModelGeneralType.isFloatingPointType( type) )
    {
      return DecimalConstant.get( type, BigDecimal.ZERO );
    }
    
    // Non-primitive types (references) get a null reference; the remaining primitive types fall
    // through to integer zero.
    if ( !type.isPrimitive() )
    {
      return NullReference.INSTANCE;
    }
    
    return IntegerConstant.get( type, BigInteger.ZERO );
  }


  //
  // Serialization
  //
  
  protected Object readResolve()
  {
    // Keeps the singleton after deserialization, so identity checks against INSTANCE still hold.
    return INSTANCE;
  }
  
  /**
   * @param visitor visitor to be called with this provider as a parameter
   * @see ISimpleExpression#accept(IExpressionVisitor)
   */
  @Override
  public void accept( IExpressionVisitor visitor )
  {
    visitor.visit( this );
  }
  
  /**
   * A no-op for that provider.
   */
  @Override
  public void processExpression( ICfgProcessor writer )
  {
    // no op
  }

  
  //
  // Constants
  //
  
  public final static DefaultValueProvider INSTANCE = new DefaultValueProvider();


}
