package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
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
 * Represents an array whose fields were initialized.
 */
public class ArrayInitValueProvider extends AbstractValueProvider {

  private static final long serialVersionUID = -8203697227048424127L;

  /**
   * Maps array index to the known value written at that index; it is filled by
   * analyzeAccessedValue.
   */
  private final Map<Integer, ISimpleExpression> _values;

  /**
   * Indexes written with values that are not known; they have no entry in the value map.
   */
  private final List<Integer>                  _setIndexes;

  private final boolean                        _bDefaultUnknownValue;
  /**
   * -1 marks an unknown length, so default values are never given out by index.
   */
  private final int                            _arrayLength;

  private final IModelId<IModelGeneralType>    _componentType;

  /**
   * Set used to collect accessed values in array initialization.
   * It is a linked hash set to keep the insertion order of entries.
   */
  private Set<ISimpleExpression>               _accessedValues      = new LinkedHashSet<ISimpleExpression>();

  private static final String                  _DEFAULT_UNKNOWN_VALUE = "defaultUnknown"; //$NON-NLS-1$
  private static final String                  _VALUES              = "values";        //$NON-NLS-1$
  private static final String                  _SET_INDEXES         = "setIndexes";    //$NON-NLS-1$
  private static final String                  _ARRAY_LENGTH        = "arrayLength";   //$NON-NLS-1$
  private static final String                  _COMPONENT_TYPE      = "componentType"; //$NON-NLS-1$
  private static final String                  _ACCESSED_VALUES     = "accessedValues";//$NON-NLS-1$

  /**
   * Creates new array expression with given length initialized with default values.
   *
   * @param arrayLength length of array
   * @param componentType type of array component
   */
  public ArrayInitValueProvider( int arrayLength, IModelGeneralType componentType )
  {
    this(new HashMap<Integer, ISimpleExpression>(), new ArrayList<Integer>(), false, arrayLength, componentType);
  }

  /**
   * Creates new array expression with default values.
   *
   * @param values               field initialization values
   * @param setIndexes           indexes which were known to be set
   * @param bDefaultUnknownValue used to mark arrays with unknown size
   * @param componentType        type of array component
   */
  public ArrayInitValueProvider( Map<Integer, ISimpleExpression> values,
                                 List<Integer> setIndexes,
                                 boolean bDefaultUnknownValue,
                                 IModelGeneralType componentType )
  {
    this(values, setIndexes, bDefaultUnknownValue, -1, componentType);
  }

  /**
   * @param values               field initialization values
   * @param setIndexes           indexes which were known to be set
   * @param bDefaultUnknownValue used to mark arrays with unknown size
   * @param arrayLength          length of array
   * @param componentType        type of array component
   */
  public ArrayInitValueProvider( Map<Integer, ISimpleExpression> values,
                                 List<Integer> setIndexes,
                                 boolean bDefaultUnknownValue,
                                 int arrayLength,
                                 IModelGeneralType componentType )
  {
    _values               = values;
    _setIndexes           = setIndexes;
    _bDefaultUnknownValue = bDefaultUnknownValue;
    _arrayLength          = arrayLength;
    _componentType        = ModelIdFactory.getModelIdentifier(componentType);
  }

  /**
   * Fields are read under the same keys that processExpression writes.
   */
  public ArrayInitValueProvider( ICfgReadProcessor reader )
  {
    _values               = reader.readIntExprMap(_VALUES, ISimpleExpression.class);
    int[] aIndexes        = reader.readIntArray(_SET_INDEXES);
    _setIndexes           = new ArrayList<Integer>();
    for( int index : aIndexes ) {
      _setIndexes.add(index);
    }
    _bDefaultUnknownValue = reader.readBoolean(_DEFAULT_UNKNOWN_VALUE);
    _arrayLength          = reader.readInt(_ARRAY_LENGTH);
    _componentType        = reader.readModel(_COMPONENT_TYPE);
    // Written as an array, so a LinkedHashSet is rebuilt here to keep the insertion order after
    // reading back.
    _accessedValues       = new LinkedHashSet<ISimpleExpression>(Arrays.asList(reader.readExpressionArray(_ACCESSED_VALUES, ISimpleExpression.class)));
  }

  @Override
  public String toString() {
    return "ArrayInitValueProvider"; //$NON-NLS-1$
  }

  /**
   * Exact equality is not required: two types with the same number of dimensions that are both
   * primitive or both non-primitive count as similar.
   */
  private boolean isTypeSimilar(IModelGeneralType type){
    if (type.equals(_componentType.getModel())){
      return true;
    }
    if (type.getDimensions().length == _componentType.getModel().getDimensions().length &&
        type.isPrimitive() == _componentType.getModel().isPrimitive()) {
      return true;
    }
    return false;
  }

  @Override
  protected ISimpleExpression getValueInternal(IModelGeneralType type) {
    // Null means no default can be assumed: the size is unknown, the type does not match the
    // component type, or an array type would be read as a non-array.
    if( _bDefaultUnknownValue || !isTypeSimilar(type) || UModelGeneralType.isArrayTypeAssignableToNonArrayType(type)) {
      return null;
    }
    return DefaultValueProvider.INSTANCE.getValue(type);
  }

  /**
   * Returns value in given index if array was initialized and such value was known.
   *
   * @param type base array component type
   * @param index index of the array element
   * @param arrayInitializedInLoop if array was initialized in loop
   * @return known value at given index or null
   */
  public ISimpleExpression getValue(IModelGeneralType type, int index, boolean arrayInitializedInLoop) {
    // A loop may have overwritten any element, so no value at a given index can be trusted.
    if (arrayInitializedInLoop){
      return null;
    }
    if( _values.containsKey( index ) ){
      ISimpleExpression expression = _values.get( index );
      return expression;
    }
    // array of unknown size or index set to an unknown value
    if( _bDefaultUnknownValue || _setIndexes.contains( index ) ) {
      return null;
    }
    // Only an index inside a known length falls back to the type's default; with length 5, index 5
    // or -1 gives null.
    if( _arrayLength != -1 && index < _arrayLength && index >= 0){
      return DefaultValueProvider.INSTANCE.getValue(UModelGeneralType.stripTypedefsVolatileConstAndAtomic(type));
    }
    return null;
  }

  public Map<Integer, ISimpleExpression> getSetValues() {
    return _values;
  }

  public List<Integer> getSetIndexes() {
    return _setIndexes;
  }

  public boolean isDefaultUnknownValue() {
    return _bDefaultUnknownValue;
  }

  /**
   * Returns accessed values found in array initialization
   */
  public Set<ISimpleExpression> getAccessedValues() {
    return _accessedValues;
  }

  /**
   * Analyze array initialization element for accessed value
   */
  public void analyzeAccessedValue(IRWCfg subCfg, IExpression resultExpression, int index ) {
    // collect all accessed values in array initialization
    for (IControlFlowElement element : subCfg) {
      for (ISimpleExpression expr : element.getAccessedValues()) {
        if ( !(expr instanceof TemporaryVariable) ) {
          _accessedValues.add( expr );
        }
      }
    }
    if( resultExpression != null ) {
      for( ISimpleExpression expr : resultExpression.getValues() ) {
        if( !( expr instanceof TemporaryVariable ) ) {
          _accessedValues.add( expr );
        }
      }
    }

    // save field value if it's known
    if( resultExpression instanceof ISimpleExpression ) {
      _values.put( index, (ISimpleExpression)resultExpression );
    }
  }

  @Override
  public void processExpression(ICfgProcessor writer) {
    writer.processBoolean( _bDefaultUnknownValue, _DEFAULT_UNKNOWN_VALUE );
    writer.processIntExprMap( _values, _VALUES);
    // Boxed indexes are copied into a primitive array, keeping their order, because the writer
    // takes an int array.
    int[] aIndexes = new int[_setIndexes.size()];
    for( int i = 0; i < _setIndexes.size(); i++ ) {
      aIndexes[i] = _setIndexes.get( i );
    }
    writer.processIntArray( aIndexes, _SET_INDEXES);
    writer.processInt(_arrayLength, _ARRAY_LENGTH );
    writer.processModelId(_componentType, _COMPONENT_TYPE);
    writer.processExprArray(getAccessedValues().toArray( new ISimpleExpression[getAccessedValues().size()] ), _ACCESSED_VALUES);
  }

  @Override
  public void accept(IExpressionVisitor visitor) {
    visitor.visit(this);
  }
}
