package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.collections.IObjectComparator;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.PathDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NotEqualAssertion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.strings.UStringsSimulation;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.graph.InequalitiesGraph;
import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.math.BigInteger;
import java.util.IdentityHashMap;
import java.util.Stack;

/**
 * Class representing an array region.
 */
public final class ArrayRegion extends CompoundRegion<Value> implements IFact {

  /**
   * One length per array dimension, outermost first; entries are constants for declared sizes and
   * unknown values otherwise. The array is never empty when built from a type, since
   * calculateLength always adds at least one entry.
   */
  private Value[] _lengths;

  // indicator of whether array has its elements initialized already (by default array is full of default values)
  private boolean _bElementsInitialized;

  public ArrayRegion(
    ISimulationContext context, RefineableGeneralType type, AbstractSimulationState simulationState ) {
    // Lengths are derived from the type: a declared dimension becomes a constant, -1 becomes a
    // fresh unknown value.
    this( context, type, calculateLength( type, simulationState ) );
  }

  /**
   * Creates an array region of the specified type and length or size. If there is no
   * length (or size) specified, region is treated as unknown-sized.
   */
  public ArrayRegion( ISimulationContext context, IModelGeneralType type, boolean bIsDefined,
    Value[] lengths ) {
    this( context, RefineableGeneralType.createArray( type, bIsDefined ), lengths );
  }

  /**
   * Creates an array region of the specified type and length or size. If there is no
   * length (or size) specified, region is treated as unknown-sized.
   */
  public ArrayRegion( ISimulationContext context, IModelGeneralType type, boolean bIsDefined,
    AbstractSimulationState simulationState ) {
    this( context, RefineableGeneralType.createArray( type, bIsDefined ), simulationState );
  }

  /**
   * Sub-regions are keyed by the index value's equality key, so two distinct Value objects with
   * equal keys address the same element.
   */
  private ArrayRegion( ISimulationContext context, RefineableGeneralType type, Value[] lengths ) {
    super( type, new IObjectComparator<Value>() {

      @Override
      public int hashCode( Value element ) {
        return element.getValueEqualityKey().hashCode();
      }

      @Override
      public boolean equals( Value first, Value second ) {
        return first.getValueEqualityKey().equals( second.getValueEqualityKey() );
      }
    } );
    // Copied so that later replaceValue edits never write through to the caller's array.
    _lengths = lengths.clone();

    // Only on forward paths is each unknown length asserted to be >= 0; constant lengths need no
    // fact, and a null context skips this entirely.
    if( context != null && context.getDirection().getPathDirection().equals( PathDirection.FORWARD ) ) {
      InequalitiesGraph graph = context.getSimulationState().getInequalitiesGraph();
      for( int i = 0; i < _lengths.length; i++ ) {
        if( _lengths[i] instanceof UnknownValue ) {
          graph.assertInequality( context, _lengths[i],
            UConstant.get( BigInteger.ZERO, type.getLanguageDialect() ),
            InequalityOperator.GREATER_THAN_OR_EQUAL );
        }
      }
    }
  }

  /**
   * Sets the 'elements initialized' property of array to a given value.
   */
  public void setElementsInitialized( boolean bElementsInitialized ) {
    _bElementsInitialized = bElementsInitialized;
  }

  /**
   * Checks if an array has its elements initialized already. A region returned for setting a value on
   * e.g. <code>array[i]</code> expression is initialized automatically, even if <code>array[i]</code> is not
   * initialized in source code.<br>
   * Note: be sure you know what are you doing when using this method!
   */
  public boolean areElementsInitialized() {
    return _bElementsInitialized;
  }

  public final Value getLength() {
    // Outer dimension; throws if the region was built with an empty lengths array.
    return _lengths[0];
  }

  public final Value[] getLengths() {
    // Returns a copy so callers cannot change the stored lengths.
    return _lengths.clone();
  }

  public final Value getLength( int index ) {
    return _lengths[index];
  }

  public final int getLengthsCount() {
    return _lengths.length;
  }

  @Override
  @SuppressWarnings(
    { "rawtypes", "unchecked" } )
  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    ArrayRegion clone = (ArrayRegion)super.deepClone( clones );
    // The lengths array is replaced with a copy because replaceValue mutates it in place and a
    // shared array would leak edits between clones.
    clone._lengths = _lengths.clone();
    return clone;
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.Region#createSimilarRegion()
   */
  @Override
  public Region createSimilarRegion( AbstractSimulationState simulationState ) {
    return simulationState.createArrayRegion( getGeneralType() );
  }

  /**
   * Returns the region for storing an element for given index.
   */
  public Region getElementRegion( Value arrayIndex ) {
    return getSubRegion( arrayIndex );
  }

  /**
   * Builds a fresh stack region for the element at index and fills its value when it can be
   * computed; otherwise the region is left without a value.
   */
  public Region createElementRegion( ISimulationContext context, AbstractSimulationState simulationState,
    Value index ) {
    RefineableGeneralType generalType = getGeneralType();
    IModelGeneralType componentType = generalType.getInitialComponentType();
    Region result = USimulationState.createRegionOnStack( simulationState, componentType );

    Value arrayValue = simulationState.getValue( this );
    IValueProvider valueProvider = getValueProvider();
    // A string constant as the array value means its characters can be read directly, but only for
    // a constant index.
    if( arrayValue instanceof StringConstant ) {
      if( index instanceof IntegerConstant ) {
        IntegerConstant intConst = (IntegerConstant)index;
        Object charAt = UStringsSimulation.getCharAt( (StringConstant)arrayValue, intConst );
        // When no character comes back but the index is below the declared dimension, the value is
        // taken from the value provider instead.
        if( charAt == null && intConst.getValue().intValue() < generalType.getArrayDimension() ) {
          charAt = USimulationState.getArrayElementValue( context, simulationState, valueProvider,
            componentType, index );
        }
        simulationState.setValue( result, (Value)charAt );

      }
    } else if( !USimulationState.isUnknown( valueProvider ) && !(index instanceof UnknownValue) ) {
      Value value = USimulationState.getArrayElementValue( context, simulationState, valueProvider,
        componentType, index );
      simulationState.setValue( result, value );
    }
    return result;
  }

  @Override
  public final void accept( IRegionVisitor regionVisitor ) {
    regionVisitor.visitArrayRegion( this );
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.IInequalities#inequalitiesGraphUpdated(com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications, com
   * .parasoft.xtest.flowanalysis.graph.InequalitiesGraph, com.ellelia.xtest.flowanalysis.analyser.ISimulationContext)
   */
  @Override
  public void inequalitiesGraphUpdated(
    Modifications modifications, InequalitiesGraph inequalitiesGraph, ISimulationContext context ) {
    // nothing to do
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.IInequalities#assertionsUpdated(com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications, com
   * parasoft.xtest.flowanalysis.analyser.symbolic.facts.NotEqualAssertion,
   * com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState)
   */
  @Override
  public boolean assertionsUpdated(
    Modifications modifications, NotEqualAssertion assertion, AbstractSimulationState simulationState ) {
    return false;
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact#referenceInitialized(com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications,
   * com.ellelia.xtest.flowanalysis.cfg.expression.value.Value)
   */
  @Override
  public boolean referenceInitialized( Modifications modifications, Value reference ) {
    return false;
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact#replaceValue(com.ellelia.xtest.flowanalysis.analyser.symbolic. Modifications, com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue,
   * com.ellelia.xtest.flowanalysis.cfg.expression.value.Value, com.ellelia.xtest.flowanalysis.analyser.ISimulationContext)
   */
  @Override
  public boolean replaceValue(
    Modifications modifications, UnknownValue oldValue, Value newValue, ISimulationContext context ) {
    // A null replacement returns true at once and leaves every length untouched.
    if( newValue == null ) {
      return true;
    }

    if( oldValue != null ) {
      // Every dimension equal to oldValue is replaced, so one unknown shared by several dimensions
      // is substituted in all of them.
      if( oldValue.equals( _lengths[0] ) ) {
        _lengths[0] = newValue;
      }
      for( int i = 1; i < _lengths.length; i++ ) {
        if( oldValue.equals( _lengths[i] ) ) {
          _lengths[i] = newValue;
        }
      }
    }
    return false;
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact#validate(com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact,
   * com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications)
   */
  @Override
  public void validate( IFact fact, Modifications modifications ) {
    // nothing to verify
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.Region#visitValues(com.ellelia.xtest.flowanalysis.analyser.symbolic. IUnknownValueVisitor)
   */
  @Override
  public void visitValues( IUnknownValueVisitor visitor ) {
    // Only unknown lengths are visited; constant dimensions carry no unknowns.
    for( Value length : _lengths ) {
      if( length instanceof UnknownValue ) {
        visitor.visitUnknownValue( (UnknownValue)length );
      }
    }
  }

  /**
   * Returns array type for given reference type.
   * 
   * @param referenceType the reference type
   * @param arrayDimension the dimension of array, for no dimension specify -1
   * @throws IllegalStateException if reference type is not valid array type
   */
  public static IModelGeneralType getArrayTypeByReference(
    IModelGeneralType referenceType, int arrayDimension ) {
    IModelGeneralType componentType = UModelGeneralType.getArrayElementType( referenceType );

    if( componentType == null ) {
      throw new IllegalStateException( "Component type of array type is null" );
    }
    // A void component type returns the reference type unchanged, ignoring arrayDimension.
    if( componentType.isVoid() ) {
      return referenceType;
    }

    if( arrayDimension != -1 ) {
      return UModelGeneralType.getArrayType( componentType, arrayDimension );
    }
    // With no dimension given, an existing array type is kept as is; a non-array reference becomes
    // an array of unknown size.
    return referenceType.isArray() ? referenceType : UModelGeneralType.getArrayTypeOfUnknownSize( componentType );
  }

  /**
   * Walks nested component types from outermost to innermost, e.g. a type with dimension 3 whose
   * component has dimension -1 gives [3, unknown]. The loop runs at least once, so the result has
   * at least one entry.
   */
  private static Value[] calculateLength( RefineableGeneralType type, AbstractSimulationState simulationState ) {
    Stack<Value> lengths = new Stack<Value>();
    ILanguageDialect languageDialect = type.getLanguageDialect();
    do {
      int arrayDimension = type.getArrayDimension();
      lengths.add( arrayDimension == -1 ? simulationState.createUnknownValue()
        : UConstant.get( arrayDimension, languageDialect ) );
      type = type.getComponentType();
    } while( type != null && type.isArray() );
    return lengths.toArray( new Value[lengths.size()] );
  }

}
