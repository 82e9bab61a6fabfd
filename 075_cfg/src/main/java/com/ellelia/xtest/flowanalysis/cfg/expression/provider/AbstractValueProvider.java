package com.ellelia.xtest.flowanalysis.cfg.expression.provider;

import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.USimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;

/**
 * A hierarchy of classes implementing {@link IValueProvider}s.
 */
public abstract class AbstractValueProvider
  implements IValueProvider
{
  private static final long serialVersionUID = 8504144030605277906L;

  /**
   * @see IValueProvider#getValue(IModelGeneralType)
   */
  @Override
  public final Value getValue( IModelGeneralType type )
  {
    // Subclasses always see the type without typedefs, volatile, const and atomic, so two
    // spellings of one type behave alike.
    return getValueInternal( UModelGeneralType.stripTypedefsVolatileConstAndAtomic( type ) );
  }
  
  /**
   * @see ISimpleExpression#getValues()
   */
  @Override
  public final ISimpleExpression[] getValues()
  {
    // Providers have no operand values; callers walking getValues() see an empty array.
    return USimpleExpression.EMPTY;
  }
  
  /**
   * @see com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression#getId()
   */
  @Override
  public final int getId()
  {
    // Every provider reports id 0, so ids cannot tell providers apart.
    return 0;
  }
  
  /**
   * Return internal value for this provider without {@code typedef}s
   * and {@code volatile}s and {@code const}s.
   * 
   * @param type the static type of a variable we want to get the default value of,
   *        already stripped of {@code typedef}s and {@code volatile}s and {@code const}s.
   * @return the default value or {@code null} when there is no such value.
   */
  protected abstract Value getValueInternal( IModelGeneralType type );

  /**
   * @see ICfgWritable#processExpression(ICfgProcessor).
   */
  @Override
  public void processExpression( ICfgProcessor writer )
  {
    //default implementation is empty
  }

}
