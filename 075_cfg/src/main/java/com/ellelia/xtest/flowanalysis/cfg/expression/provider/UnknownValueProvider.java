package com.ellelia.xtest.flowanalysis.cfg.expression.provider;

import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownTypedValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Returns {@link UnknownTypedValue} for a particular {@link IModelGeneralType}.
 */
public final class UnknownValueProvider
  extends AbstractValueProvider
{
  private static final long serialVersionUID = 5741071042715092733L;

  private UnknownValueProvider()
  {
    // singleton, use getInstance()
  }

  /**
   * Returns single instance - singleton of this class.
   */
  public static AbstractValueProvider getInstance()
  {
    return INSTANCE;
  }
  
  /**
   * @see Object#toString()
   */
  @Override
  public String toString()
  {
    return "UnknownValueProvider";
  }

  //
  // Serialization 
  //
  
  protected Object readResolve()
  {
    return INSTANCE;
  }
  
  /**
   * @see AbstractValueProvider#processExpression(ICfgProcessor)
   */
  @Override
  public void processExpression( ICfgProcessor writer )
  {
    // no op
  }
  
  /**
   * @see AbstractValueProvider#getValueInternal(IModelGeneralType)
   */
  @Override
  protected Value getValueInternal( IModelGeneralType type )
  {
    // One UnknownTypedValue is shared per type while it is still referenced, so repeated lookups
    // for equal types return the same object.
    WeakReference<UnknownTypedValue> ref = _values.get( type );
    UnknownTypedValue result = ref == null ? null : ref.get();
    // The get and put are not atomic together; two threads may each create a value for the same
    // type and the later put wins.
    if ( result == null )
    {
      result = new UnknownTypedValue( type );
      _values.put( type, new WeakReference<UnknownTypedValue>( result ) );
    }
    return result;
  }
  
  @Override
  public void accept( IExpressionVisitor visitor )
  {
    visitor.visit( this );
  }

  private final static AbstractValueProvider INSTANCE = new UnknownValueProvider();

  /**
   * Weak keys and weakly held values let cached values go once a type is no longer referenced;
   * transient because the cache is rebuilt after readResolve returns INSTANCE.
   */
  private final transient Map<IModelGeneralType, WeakReference<UnknownTypedValue>> _values = Collections.synchronizedMap( new WeakHashMap<IModelGeneralType, WeakReference<UnknownTypedValue>>() );

}
