package com.ellelia.xtest.flowanalysis.cfg.expression.provider;

import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This value provider is linked to VariableExpressions that have been initialized via a list in
 * the declaration e.g. int[] arr = {1,0,0}.
 */
public class ArrayInitValueProvider
  extends AbstractValueProvider
{
  private static final long serialVersionUID = -8203697227048424127L;

  private final Map<Integer, ISimpleExpression> _values;
  private final List<Integer> _setIndexes;
  private final boolean _bDefaultUnknownValue;
  private final int _arrayLength;
  private final IModelId<IModelGeneralType> _componentType;
  private Set<ISimpleExpression> _accessedValues = new LinkedHashSet<ISimpleExpression>();

  
  private static final String _DEFAULT_UNKNOWN_VALUE = "defaultUnknown";
  private static final String _VALUES = "values";
  private static final String _SET_INDEXES = "setIndexes";
  private static final String _ARRAY_LENGTH = "arrayLength";
  private static final String _COMPONENT_TYPE = "componentType";
  private static final String _ACCESSED_VALUES = "accessedValues";

  /**
   * @param arrayLength The declared length of the array if it could be detected.
   */
  public ArrayInitValueProvider( int arrayLength, IModelGeneralType componentType )
  {
    // Empty initializer: no values, no set indexes, unset indexes default rather than unknown.
    this( new HashMap<Integer, ISimpleExpression>(), new ArrayList<Integer>(), false, arrayLength, componentType );
  }
  
  /**
   * @see ArrayInitValueProvider
   */
  public ArrayInitValueProvider(Map<Integer, ISimpleExpression> values, List<Integer> setIndexes,
                                boolean bDefaultUnknownValue, IModelGeneralType componentType )
  {
    // A length of -1 marks it as unknown; getValue then never returns defaults for unset indexes.
    this( values, setIndexes, bDefaultUnknownValue, -1, componentType );
  }
  
  /**
   * 
   * @param values Integer case indices to values.
   * @param setIndexes All indices that have been used in the initialization.
   * @param bDefaultUnknownValue For all indices that have not been seen in the initialization do we have to assume it has an unknown value or a default value.
   * @param arrayLength The declared length of the array if it could be detected.
   */
  public ArrayInitValueProvider(final Map<Integer, ISimpleExpression> values, final List<Integer> setIndexes,
                                final boolean bDefaultUnknownValue, final int arrayLength, IModelGeneralType componentType)
  {
    _values = values;
    _setIndexes = setIndexes;
    _bDefaultUnknownValue = bDefaultUnknownValue;
    _arrayLength = arrayLength;
    _componentType = ModelIdFactory.getModelIdentifier( componentType );
  }

  /**
   * Creates object based on data from {@code reader}.
   * @see #processExpression(ICfgProcessor)
   */
  @SuppressWarnings( "unchecked" )
  public ArrayInitValueProvider( ICfgReadProcessor reader )
  {
    _values = reader.readIntExprMap( _VALUES, ISimpleExpression.class );

    // Stored as a plain int array and rebuilt into a list; order matches what processExpression
    // wrote.
    int[] aIndexes = reader.readIntArray( _SET_INDEXES );
    _setIndexes = new ArrayList<Integer>();
    for ( int index : aIndexes )
    {
      _setIndexes.add( Integer.valueOf( index ) );
    }

    _bDefaultUnknownValue = reader.readBoolean( _DEFAULT_UNKNOWN_VALUE );
    _arrayLength = reader.readInt( _ARRAY_LENGTH );
    _componentType = reader.readModel( _COMPONENT_TYPE );
    
    List<ISimpleExpression> existingValues = Arrays.asList( reader.readExpressionArray(_ACCESSED_VALUES, ISimpleExpression.class) );
    // Rebuilt as a LinkedHashSet so duplicates collapse and written order is kept.
    _accessedValues = new LinkedHashSet<ISimpleExpression>( existingValues );
  }

  @Override
  public String toString()
  {
    return "ArrayInitValueProvider";
  }
  
  private boolean isTypeSimilar(IModelGeneralType type)
  {
    if(type.equals( _componentType.getModel()) )
    {
      return true;
    }
    //in weird parsing situations we cannot always exactly match the type 
    if(type.getDimensions().length == _componentType.getModel().getDimensions().length 
        && type.isPrimitive() == _componentType.getModel().isPrimitive() )
    {
      return true;
    }
    return false;
  }
  
  /**
   * @see AbstractValueProvider#getValueInternal(IModelGeneralType)
   */
  @Override
  protected Value getValueInternal( IModelGeneralType type )
  {
    // Array types that can be assigned to non-array types get no default, as does any type not
    // similar to the component type.
    if(_bDefaultUnknownValue || !isTypeSimilar(type) || UModelGeneralType.isArrayTypeAssignableToNonArrayType(type))
    {
      return null;
    }
    return DefaultValueProvider.INSTANCE.getValue( type );
  }
  
  /**
   * @param lookupKey the array index we like to get a value for. May be {@code -1} when we cannot resolve it.
   * @param arrayInitializedInLoop when we are not sure if this array was initialized in a loop and
   * would then have different values for each iteration. In that case we have to assume an
   * unknown or unset value.
   * @return The relevant value we can giving out with best certainty. May be {@code null} when we do not know a value.
   */
  public ISimpleExpression getValue( IModelGeneralType type, int lookupKey, boolean arrayInitializedInLoop )
  { 
    //if not sure if this was called in a loop return null;
    if(arrayInitializedInLoop)
    {
      return null;
    }
    // Explicitly initialized values win over every other rule, including unknown defaults.
    if ( _values.containsKey( lookupKey ) )
    {
      ISimpleExpression expression = _values.get( lookupKey );
      return expression;
    }
    
    // An index used in the initializer without a simple value, or any unset index when defaults
    // are unknown, has no known value.
    if(  _bDefaultUnknownValue || _setIndexes.contains( lookupKey ) )
    {
      //We don't know that value so return null;
      return null;
    }
    
    // Defaults only apply inside a known length, e.g. length 3 gives defaults for 0 to 2, and a
    // lookup of -1 or 3 returns null.
    if( _arrayLength != -1 && lookupKey < _arrayLength && lookupKey >= 0)
    {
      // Stripped here because this path calls getValue with a raw type outside
      // getValue(IModelGeneralType).
      return DefaultValueProvider.INSTANCE.getValue( UModelGeneralType.stripTypedefsVolatileConstAndAtomic( type ) );
    }
    
    return null;
  }

  /**
   * @return Values mapped by the indices they have been set at in the initialization.
   */
  @SuppressWarnings( "unchecked" )
  public Map<Integer,ISimpleExpression> getSetValues()
  {
    // The live map is returned; changes through it alter this provider's lookups.
    return _values;
  }

  /**
   * @return All indices that have been used in the initialization.
   */
  public List<Integer> getSetIndexes()
  {
    return _setIndexes;
  }

  /**
   * @return Whether indices not seen in the initialization have to be assumed to hold an unknown value.
   */
  public boolean isDefaultUnknownValue()
  {
    return _bDefaultUnknownValue;
  }

  /**
   * Returns a list of all the values accessed within child elements an expressions of this provider
   * @return the accessed values
   */
  public Set<ISimpleExpression> getAccessedValues()
  {
    return _accessedValues;
  }

  /**
   * Analyzes {@code subCfg} and {@code resultExpression} for accessed values and adds the result expression to {@link #_values}.
   *
   * @param subCfg the sub cfg defining value at {@code index}.
   * @param resultExpression the {@code subCfg} result expression (can be {@code null}).
   * @param index the index to be mapped to gathered value.
   */
  public void analyzeAccessedValue( IRWCfg subCfg, final IExpression resultExpression, final int index )
  {
    // Get all the values used within CFG
    for(IControlFlowElement element : subCfg)
    {
      for(ISimpleExpression expr : element.getAccessedValues())
      {
        // Temporaries are internal to the sub CFG and are not recorded as accessed values.
        if ( !(expr instanceof TemporaryVariable) )
        {
          _accessedValues.add( expr );
        }
      }
    }

    if ( null != resultExpression )
    {
      for ( ISimpleExpression expr : resultExpression.getValues() )
      {
        if ( !(expr instanceof TemporaryVariable) )
        {
          _accessedValues.add( expr );
        }
      }
    }

    // Only simple result expressions become index values; complex or null results leave the index
    // unmapped, later found only through _setIndexes.
    if ( resultExpression instanceof ISimpleExpression )
    {
      // A later call for the same index replaces the earlier value.
      _values.put( index, (ISimpleExpression)resultExpression );
    }
  }

  @Override
  public void processExpression( ICfgProcessor writer )
  {
    // Field names must match the keys the reader constructor uses; the order here is free only as
    // far as the processor reads by key.
    writer.processBoolean( _bDefaultUnknownValue, _DEFAULT_UNKNOWN_VALUE );
    writer.processIntExprMap( _values, _VALUES );

    int[] aIndexes = new int[_setIndexes.size()];
    for(int i = 0; i < _setIndexes.size(); i++)
    {
      aIndexes[i] = _setIndexes.get( i );
    }
    writer.processIntArray( aIndexes, _SET_INDEXES );
    writer.processInt( _arrayLength, _ARRAY_LENGTH );
    writer.processModelId( _componentType, _COMPONENT_TYPE );
    writer.processExprArray( getAccessedValues().toArray( new ISimpleExpression[getAccessedValues().size()]), _ACCESSED_VALUES );
  }

  @Override
  public void accept( IExpressionVisitor visitor )
  {
    visitor.visit( this );
  }

}
