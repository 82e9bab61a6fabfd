package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.cfg.id.comparator.IdentifiableComparator;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NotEqualAssertion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.MethodVariables;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.NewValueAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.References;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ValueCopyingSimulator;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.ArrayInitValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.simple.ArrayLengthAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownTypedValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Operations of the symbolic simulator on the simulation state of a context: finding (and
 * creating on demand) the regions of lvalues, reading values of expressions, creating regions of
 * model types and initializing references. The listener of the context is told about dereferences
 * and new reference targets.
 */
public final class USimulationState {

  /**
   * Holds only static operations.
   */
  private USimulationState() {}

  //////////////////////////////////////////////////////////////////////////// 
  // Environment.

  /**
   * Prepares the environment for a path starting at the element: the variables of its method are
   * put on the call stack.
   */
  public static void initializeEnvironment( ISimulationContext context, IPathElement initialElement,
                                            SimulationDirection direction, boolean bExecuteInitialElement ) {
    MethodVariables methodVariables = direction.createMethodVariables( context, initialElement,
                                                                       bExecuteInitialElement, null );
    context.getSimulationState().getEnvironment().pushCallStackVariables( methodVariables );
  }

  //////////////////////////////////////////////////////////////////////////// 
  // Regions.

  /**
   * Returns the region of the lvalue; missing regions (variables, fields, elements, dereferenced
   * objects) are created.
   */
  public static Region getRegion( ISimulationContext context, ILValue lValue ) {
    PathSimulationState state = context.getSimulationState();
    if( lValue instanceof ISimpleLValue ) {
      return getVariableRegion( context, state, (ISimpleLValue)lValue );
    }
    if( lValue instanceof FieldAccess ) {
      FieldAccess fieldAccess = (FieldAccess)lValue;
      IModelField field = fieldAccess.getField();
      // The parent is resolved first and recursively, so in a.b.c the region of a is found or
      // created before b's.
      Region parentRegion = getRegion( context, fieldAccess.getParent() );
      StructureRegion structure = getStructure( context, parentRegion, field );
      // When the parent is neither a structure nor a reference to one, the access falls back to
      // the parent region itself rather than failing.
      if( structure == null ) {
        return parentRegion;
      }
      return state.getFieldRegion( structure, field );
    }
    if( lValue instanceof PointerDeref ) {
      PointerDeref pointerDeref = (PointerDeref)lValue;
      Region pointerRegion = getRegion( context, pointerDeref.getPointer() );
      // The access type is the type of the dereference, so the same pointer can yield a target of
      // another type than its own element type.
      return dereference( context, pointerRegion, pointerDeref.getType() );
    }
    if( lValue instanceof ArrayElementAccess ) {
      ArrayElementAccess access = (ArrayElementAccess)lValue;
      Region arrayRegion = getRegion( context, access.getArray() );
      // An array may be stored in place (ArrayRegion) or referenced from a scalar; for any other
      // region the element access falls back to the array region itself.
      ArrayRegion array = arrayRegion instanceof ArrayRegion ? (ArrayRegion)arrayRegion
                                                             : arrayRegion instanceof ScalarRegion
                                                               ? getArrayReferenceTarget( context, (ScalarRegion)arrayRegion )
                                                               : null;
      if( array == null ) {
        return arrayRegion;
      }
      // The index is read after the array region exists; reading it may itself create the region
      // of an index variable.
      Value index = getValue( context, access.getIndex() );
      return state.getArrayElementRegion( context, array, index );
    }
    return null;
  }

  /**
   * Like {@link #getRegion(ISimulationContext, ILValue)} but the listener is not told.
   */
  public static Region getRegionNoListening( ISimulationContext context, ILValue lValue ) {
    return getRegion( new EmptyListenerSimulationContext( context ), lValue );
  }

  /**
   * @return the region of the lvalue, or <code>null</code> when it cannot be simulated
   */
  public static Region getRegionIfCan( ISimulationContext context, ILValue lValue ) {
    try {
      return getRegionNoListening( context, lValue );
    } catch( SymbolicSimulationException e ) {
      Logger.INSTANCE.debug( e );
      return null;
    }
  }

  /**
   * @return the region of the lvalue and all regions nested in it
   */
  public static Collection<Region> getRegionWithSubRegions( ISimulationContext context, ILValue lValue ) {
    Set<Region> result = new LinkedHashSet<Region>();
    getRegionWithSubRegions( context, getRegion( context, lValue ), result );
    return result;
  }

  /**
   * Adds the region and all regions nested in it (sub-regions and referenced objects) to the set.
   */
  public static void getRegionWithSubRegions( ISimulationContext context, Region region, Set<Region> result ) {
    // A region already in the set stops the recursion, which ends walks through cyclic references
    // such as self-linked objects.
    if( region == null || !result.add( region ) ) {
      return;
    }
    if( region instanceof CompoundRegion ) {
      // Iterates over a copy, so changes to the sub-regions while recursing cannot disturb the
      // loop.
      for( Region subRegion : new ArrayList<Region>( ((CompoundRegion<?>)region).getSubRegions() ) ) {
        getRegionWithSubRegions( context, subRegion, result );
      }
    }
    if( region instanceof ScalarRegion ) {
      // Only targets the state already knows are followed; no new object is created here, unlike
      // getRegion.
      getRegionWithSubRegions( context, getReferenceTargetIfCan( (ScalarRegion)region, context ), result );
    }
  }

  /**
   * @return the region of the reference expression; a value without region is kept in a fake
   *         region
   */
  public static ScalarRegion getReferenceRegion( ITyped expression, ISimulationContext context ) {
    if( expression instanceof ILValue ) {
      Region region = getRegion( context, (ILValue)expression );
      if( region instanceof ScalarRegion ) {
        return (ScalarRegion)region;
      }
    }
    // Non-lvalues, and lvalues whose region is not scalar, get a fake scalar region holding the
    // value.
    return FakeRegionsFactory.create( getValue( context, expression ), expression.getType(),
                                      context.getSimulationState() );
  }

  /**
   * @return the object referenced by the region when the state knows it, or <code>null</code>
   */
  public static Region getReferenceTargetIfCan( ScalarRegion region, ISimulationContext context ) {
    if( region == null ) {
      return null;
    }
    PathSimulationState state = context.getSimulationState();
    Value value = state.getValue( region );
    // A missing value or a null reference has no target.
    if( value == null || value instanceof NullReference ) {
      return null;
    }
    return state.getReferenceTarget( value );
  }

  /**
   * @return the array the value refers to, or <code>null</code> when the value has no scalar region
   */
  public static ArrayRegion getArrayReferenceTarget( ISimulationContext context, ILValue lValue ) {
    Region region = getRegion( context, lValue );
    return region instanceof ScalarRegion ? getArrayReferenceTarget( context, (ScalarRegion)region ) : null;
  }

  /**
   * @return the array the region refers to; the array is created when the state has none yet
   */
  public static ArrayRegion getArrayReferenceTarget( ISimulationContext context, ScalarRegion region ) {
    // An int* region yields component int and an int array type of unknown size; a non-pointer
    // type is used as its own component type.
    IModelGeneralType type = region.getType();
    IModelGeneralType componentType;
    IModelGeneralType arrayType;
    if( type.isArray() ) {
      componentType = type.getComponentType();
      arrayType = type;
    } else {
      componentType = type.isPointer() || type.isReference() ? type.getElementType() : type;
      arrayType = UModelGeneralType.getArrayTypeOfUnknownSize( componentType );
    }
    return context.getSimulationState().getArrayReferenceTarget( context, componentType, arrayType, region );
  }

  /**
   * @return the first field region of the structure (at offset 0) when its type is the accessed
   *         type, or <code>null</code>
   */
  public static Region getFirstFieldRegion( SimulationState state, StructureRegion structureRegion,
                                            IModelGeneralType accessType ) {
    // This descends through nested first fields. For example, with struct A { struct B b; } and
    // struct B { int y; }, an int access on A yields the region of b.y.
    Region firstField = structureRegion.getFirstFieldRegion();
    if( firstField instanceof ScalarRegion
        && UModelGeneralType.binaryEqualTypes( ((ScalarRegion)firstField).getType(), accessType ) ) {
      return firstField;
    }
    if( firstField instanceof StructureRegion ) {
      return getFirstFieldRegion( state, (StructureRegion)firstField, accessType );
    }
    return null;
  }

  /**
   * @return the region, or <code>null</code> for a fake region
   */
  public static Region getNotFakeRegion( PathSimulationState state, Region region ) {
    return FakeRegionsFactory.isFake( region ) ? null : region;
  }

  /**
   * Creates a region of the type: a structure for a class or structure type, a scalar otherwise
   * (pointers, references and arrays are scalars holding a reference).
   */
  public static Region createRegion( PathSimulationState state, IModelGeneralType type ) {
    return createRegion( state, type, false );
  }

  /**
   * @param bIsDefined <code>true</code> when the type is the exact type of the object
   */
  public static Region createRegion( AbstractSimulationState state, IModelGeneralType type, boolean bIsDefined ) {
    // Only by-value class or structure types become structures. A null type, pointers, references
    // and by-ref types all get a scalar region.
    if( type != null && type.isSimple() && !type.isPointer() && !type.isReference() && !type.isByRef()
        && type.getSimpleType() != null ) {
      return state.createStructureRegion( type, type.getSimpleType(), bIsDefined );
    }
    return state.createScalarRegion( type );
  }

  /**
   * Creates the region of a variable on the stack; its type is the exact type of the object.
   */
  public static Region createRegionOnStack( AbstractSimulationState state, IModelGeneralType type ) {
    return createRegion( state, type, true );
  }

  public static StructureRegion createStructureRegion( SimulationState state, IModelGeneralType type, boolean bIsDefined ) {
    return state.createStructureRegion( type, type.getSimpleType(), bIsDefined );
  }

  /**
   * Creates an array of the component type with the lengths given by the dimension expressions.
   */
  public static ArrayRegion createArrayRegion( IModelGeneralType type, ISimpleExpression[] aDimensions,
                                               ISimulationContext context ) {
    // There is one length per dimension, in the same order as the dimension expressions.
    Value[] lengths = new Value[aDimensions.length];
    for( int i = 0; i < aDimensions.length; i++ ) {
      lengths[i] = getValue( context, aDimensions[i] );
    }
    return createArrayRegion( type, lengths, context );
  }

  public static ArrayRegion createArrayRegion( IModelGeneralType type, Value[] lengths, ISimulationContext context ) {
    // A non-array type is taken as the component type of an array of unknown size.
    IModelGeneralType arrayType = type.isArray() ? type : UModelGeneralType.getArrayTypeOfUnknownSize( type );
    return context.getSimulationState().createArrayRegion( context, arrayType, true, lengths );
  }

  /**
   * @return the model type of the region
   */
  public static IModelGeneralType getType( Region region ) {
    if( region instanceof ScalarRegion ) {
      return ((ScalarRegion)region).getType();
    }
    if( region instanceof CompoundRegion ) {
      return ((CompoundRegion<?>)region).getGeneralType().getBaseIModelGeneralType();
    }
    return null;
  }

  /**
   * @return the most specific simple type known for the structure
   */
  public static IModelType getStructureType( StructureRegion region ) {
    RefineableType type = region.getType();
    return type != null ? type.getSimpleType() : null;
  }

  /**
   * @return the fields both structures have regions for
   */
  public static Collection<IModelField> getExistingFields( StructureRegion first, StructureRegion second ) {
    // The result keeps the order of the first structure's fields.
    List<IModelField> result = new ArrayList<IModelField>();
    for( IModelField field : first.getSubRegionKeys() ) {
      if( second.getFieldRegion( field ) != null ) {
        result.add( field );
      }
    }
    return result;
  }

  /**
   * @return the fields at offset 0 leading from the structure type to a field of the region type,
   *         or <code>null</code> when there is no such path
   */
  public static List<IModelField> getPathToFirstField( IModelGeneralType regionType, IModelType simpleType ) {
    LinkedList<IModelField> path = new LinkedList<IModelField>();
    return findFirstFieldPath( regionType, simpleType, path, 0 ) ? path : null;
  }

  private static boolean findFirstFieldPath( IModelGeneralType regionType, IModelType simpleType,
                                             LinkedList<IModelField> path, int depth ) {
    // The depth bound stops the search after 17 nested levels of first fields, whatever the types
    // look like.
    if( simpleType == null || depth > 16 ) {
      return false;
    }
    for( IModelField field : simpleType.getFields() ) {
      // Only non-static fields at offset 0 can share the start address of the enclosing object.
      if( field.getOffset() != 0 || com.ellelia.xtest.language.api.UFlags.isStatic( field.getFlags() ) ) {
        continue;
      }
      // The field is pushed before testing and popped when its branch fails. On success the path
      // lists the fields from outermost to innermost, and on failure it ends up empty.
      path.addLast( field );
      IModelGeneralType fieldType = field.getGeneralType();
      if( UModelGeneralType.binaryEqualTypes( fieldType, regionType ) ) {
        return true;
      }
      if( fieldType.isSimple() && findFirstFieldPath( regionType, fieldType.getSimpleType(), path, depth + 1 ) ) {
        return true;
      }
      path.removeLast();
    }
    return false;
  }

  //////////////////////////////////////////////////////////////////////////// 
  // Values.

  /**
   * Returns the value of the expression; an lvalue without value gets a new unknown value.
   */
  public static Value getValue( ISimulationContext context, ISimpleExpression expression ) {
    // This must stay before the Value test: an unknown typed value is itself a Value, but each
    // read yields a new unknown value carrying its type.
    if( expression instanceof UnknownTypedValue ) {
      return createValueWithType( context, ((UnknownTypedValue)expression).getType() );
    }
    if( expression instanceof Value ) {
      return (Value)expression;
    }
    if( expression instanceof ArrayLengthAccess ) {
      Region arrayReference = getRegion( context, ((ArrayLengthAccess)expression).getArray() );
      // The array is either the region itself or the array referenced by a scalar; the latter is
      // created when missing.
      ArrayRegion array = arrayReference instanceof ArrayRegion ? (ArrayRegion)arrayReference
                                                                : getArrayReferenceTarget( context, (ScalarRegion)arrayReference );
      return array.getLength();
    }
    if( expression instanceof ILValue ) {
      return getRegionValue( context, getRegion( context, (ILValue)expression ) );
    }
    // Any other expression gets a new unknown value on every call, so two reads are not known to
    // be equal.
    return context.getSimulationState().createUnknownValue();
  }

  /**
   * @return the value of the provider for the type, or <code>null</code> when it is unknown
   */
  public static Value getValue( IValueProvider valueProvider, IModelGeneralType type ) {
    if( isUnknown( valueProvider ) ) {
      return null;
    }
    return valueProvider.getValue( type );
  }

  /**
   * Returns the value of the region; a region without value gets a new unknown value.
   */
  public static Value getRegionValue( ISimulationContext context, Region region ) {
    PathSimulationState state = context.getSimulationState();
    Value value = state.getValue( region );
    // The created value is stored so that later reads of the same region see the same unknown
    // value.
    if( value == null ) {
      value = region instanceof ScalarRegion ? createValueWithType( context, ((ScalarRegion)region).getType() )
                                             : state.createUnknownValue();
      state.setValue( region, value );
    }
    return value;
  }

  /**
   * Creates an unknown value; for a reference to a class type the type of the referenced object is
   * recorded.
   */
  public static UnknownValue createValueWithType( ISimulationContext context, IModelGeneralType type ) {
    PathSimulationState state = context.getSimulationState();
    UnknownValue value = state.createUnknownValue();
    applyTypeInformation( context, value, type, false );
    return value;
  }

  /**
   * Records the type of the object referenced by the value when it is a reference to a class or
   * structure type and no type is known yet.
   */
  public static void applyTypeInformation( ISimulationContext context, Value value, IModelGeneralType type,
                                           boolean bIsDefined ) {
    // Only unknown values carry a recorded type; constants and null references are left unchanged.
    if( !(value instanceof UnknownValue) || type == null ) {
      return;
    }
    IModelType simpleType = UModelGeneralType.getTargetSimpleType( type );
    if( simpleType == null ) {
      return;
    }
    SimulationState state = context.getSimulationState();
    // A type already recorded is never overwritten, so a more specific type found earlier is kept.
    if( state.getValueType( value ) == null ) {
      state.setValueType( value, RefineableGeneralType.createSimple( simpleType.toGeneralType(), simpleType, bIsDefined ) );
    }
  }

  /**
   * @return the value of the element at the index given by the provider of the array, or an unknown
   *         value
   */
  public static Value getArrayElementValue( ISimulationContext context, AbstractSimulationState state,
                                            IValueProvider valueProvider, IModelGeneralType componentType,
                                            Value index ) {
    // With an initializer and a constant index, the element at that index is returned. An element
    // that is not a plain value gives a new unknown value, and the provider's general value is not
    // tried.
    if( valueProvider instanceof ArrayInitValueProvider && index instanceof IntegerConstant ) {
      ISimpleExpression element = ((ArrayInitValueProvider)valueProvider).getValue(
        componentType, ((IntegerConstant)index).getValue().intValue(), false );
      if( element instanceof Value && !(element instanceof UnknownTypedValue) ) {
        return (Value)element;
      }
    } else if( !isUnknown( valueProvider ) ) {
      Value value = valueProvider.getValue( componentType );
      if( value != null ) {
        return value;
      }
    }
    return state.createUnknownValue();
  }

  /**
   * @return the string constant the expression evaluates to, or <code>null</code>
   */
  public static StringConstant getStringConstantValue( IExpression expression, ISimulationContext context ) {
    if( expression instanceof StringConstant ) {
      return (StringConstant)expression;
    }
    if( !(expression instanceof ILValue) ) {
      return null;
    }
    PathSimulationState state = context.getSimulationState();
    Region region = USimulationStateReading.getRegion( state, (ILValue)expression );
    Value value = USimulationStateReading.getRegionValue( state, region );
    // The value held by the region is checked first, then the value of the object it refers to,
    // such as a pointer to a string constant.
    if( value instanceof StringConstant ) {
      return (StringConstant)value;
    }
    Value targetValue = USimulationStateReading.getRegionValue( state, USimulationStateReading.getReferenceTarget( state, region ) );
    return targetValue instanceof StringConstant ? (StringConstant)targetValue : null;
  }

  /**
   * @return the logical value of a known value, or <code>null</code> for an unknown one
   */
  public static Boolean getLogicalValue( ISimulationContext context, Value value ) {
    if( value instanceof PrimitiveConstant ) {
      return Boolean.valueOf( ((PrimitiveConstant)value).isTrue() );
    }
    // A null reference counts as false; every other non-constant value is undecided.
    if( value instanceof NullReference ) {
      return Boolean.FALSE;
    }
    return null;
  }

  public static boolean isUnknown( IValueProvider valueProvider ) {
    return valueProvider == null || valueProvider instanceof UnknownValueProvider;
  }

  /**
   * @param bKnownReferences <code>true</code> to treat an unknown value referencing a known object
   *          as known
   * @return <code>true</code> when the value is unknown
   */
  public static boolean isUnknown( SimulationState state, Value value, boolean bKnownReferences ) {
    if( !(value instanceof UnknownValue) ) {
      return false;
    }
    // With bKnownReferences, an unknown value that already points to an object is treated as
    // known.
    return !bKnownReferences || !state.hasReferenceTarget( value );
  }

  /**
   * @return <code>true</code> when the state asserts the two values are different
   */
  public static boolean containsNotEqualAssertion( SimulationState state, Value first, Value second ) {
    if( first instanceof UnknownValue && containsNotEqualAssertion( state.getFacts( (UnknownValue)first ), first, second ) ) {
      return true;
    }
    return second instanceof UnknownValue && containsNotEqualAssertion( state.getFacts( (UnknownValue)second ), first, second );
  }

  private static boolean containsNotEqualAssertion( Collection<IFact> facts, Value first, Value second ) {
    for( IFact fact : facts ) {
      if( !(fact instanceof NotEqualAssertion) ) {
        continue;
      }
      NotEqualAssertion assertion = (NotEqualAssertion)fact;
      Value a = assertion.getFirstOperand();
      Value b = assertion.getSecondOperand();
      // Both operand orders are accepted. The assertion's first operand must equal the value,
      // while the other only needs an equal value.
      if( (a.equals( first ) && equalValues( b, second )) || (a.equals( second ) && equalValues( b, first )) ) {
        return true;
      }
    }
    return false;
  }

  private static boolean equalValues( Value value1, Value value2 ) {
    // Two nulls count as equal; a single null never does.
    return value1 == value2 || (value1 != null && value2 != null && value1.equalValue( value2 ));
  }

  //////////////////////////////////////////////////////////////////////////// 
  // Assignments.

  /**
   * @return the simulator assigning the value of the right hand side expression
   */
  public static IAssignmentSimulator processRhsSimpleExpression( ISimulationContext context, ISimpleExpression expression ) {
    // An lvalue is copied region to region, so the whole value, including structures, is copied
    // rather than a single value.
    if( expression instanceof ILValue ) {
      return new ValueCopyingSimulator( getRegion( context, (ILValue)expression ) );
    }
    return new NewValueAssignmentSimulator( getValue( context, expression ) );
  }

  public static void copyValue( ISimulationContext context, Region sourceRegion, Region targetRegion,
                                SimulationDirection direction ) {
    direction.executeValueCopying( context, sourceRegion, targetRegion );
  }

  /**
   * @return a reference to the region of the lvalue expression
   */
  public static Value getAddressOf( ISimulationContext context, ISimpleExpression expression ) {
    // An expression that is not an lvalue has no region, so its value is used as the reference.
    if( !(expression instanceof ILValue) ) {
      return getValue( context, expression );
    }
    Region region = getRegion( context, (ILValue)expression );
    return context.getSimulationState().createReference( region );
  }

  //////////////////////////////////////////////////////////////////////////// 
  // References.

  /**
   * Makes the reference held by the region point to an object; with <code>bNonNull</code> the
   * reference is known not to be null.
   */
  public static void initializeReference( ISimulationContext context, ScalarRegion region, boolean bNonNull ) {
    // Without bNonNull, a reference already known to be null is left as it is.
    if( bNonNull ) {
      initializeNonNullReference( context, region );
    } else {
      Value value = context.getSimulationState().getValue( region );
      if( !(value instanceof NullReference) ) {
        initializeNonNullReference( context, region );
      }
    }
  }

  /**
   * Makes the reference held by the region point to an object.
   *
   * @return <code>false</code> when the reference is known to be null
   */
  public static boolean initializeNonNullReference( ISimulationContext context, ScalarRegion region ) {
    PathSimulationState state = context.getSimulationState();
    Value value = getRegionValue( context, region );
    if( value instanceof NullReference ) {
      return false;
    }
    // A reference that already points to an object is kept; no second target is created.
    if( state.hasReferenceTarget( value ) ) {
      return true;
    }
    // The target of a pointer or reference has its element type; for other types the object has
    // the region's own type.
    IModelGeneralType targetType = region.getType().isPointer() || region.getType().isReference()
      ? region.getType().getElementType()
      : region.getType();
    Region target = createRegion( state, targetType, false );
    try {
      state.initializeReference( value, target, new Modifications() );
    } catch( SymbolicSimulationException e ) {
      Logger.INSTANCE.debug( e );
      return false;
    }
    // The listener hears only about targets that were actually set in the state.
    context.getListener().initializeReference( region, target );
    return true;
  }

  /**
   * @return the type of the object "this" refers to in the called method
   */
  public static RefineableGeneralType getRefineableTypeForThisReference( ISimulationContext context,
                                                                        IModelMethod method,
                                                                        ScalarRegion targetObjectRegion,
                                                                        Value targetObjectValue ) {
    SimulationState state = context.getSimulationState();
    RefineableGeneralType type = state.getReferenceTargetType( targetObjectValue );
    // With no known target type, the method's declaring type is assumed as not exact (false). It
    // is stored on the value so later calls return the same type.
    if( type == null && method != null && method.getDeclaringType() != null ) {
      IModelType declaringType = method.getDeclaringType();
      type = RefineableGeneralType.createSimple( declaringType.toGeneralType(), declaringType, false );
      state.setValueType( targetObjectValue, type );
    }
    return type;
  }

  /**
   * @return the references (localized) to the region known to the state
   */
  public static References getReferences( SimulationState state, Region region, IdentifiableComparator comparator ) {
    return References.collect( state, region, comparator );
  }

  //////////////////////////////////////////////////////////////////////////// 
  // Inequalities.

  public static void notifyInequalitiesGraphUpdated( UnknownValue value, ISimulationContext context ) {
    // Changes are collected first and applied to the context in one step afterwards.
    Modifications modifications = new Modifications();
    context.getSimulationState().notifyInequalitiesGraphUpdated( modifications, value, context );
    context.apply( modifications );
  }

  public static void notifyInequalityGraphUpdated( final Modifications modifications, BinaryExpressionFact fact,
                                                   final ISimulationContext context ) {
    // Each unknown value in the fact has its inequality graph updated with the same modifications.
    fact.visitValues( new IUnknownValueVisitor() {
      @Override
      public void visitUnknownValue( UnknownValue value ) {
        context.getSimulationState().notifyInequalitiesGraphUpdated( modifications, value, context );
      }
    } );
  }

  //////////////////////////////////////////////////////////////////////////// 
  // Implementation.

  private static Region getVariableRegion( ISimulationContext context, PathSimulationState state, ISimpleLValue variable ) {
    Environment environment = state.getEnvironment();
    Region region = environment.getRegion( variable );
    // A variable gets its region once, lazily, on first access; later lookups return the stored
    // region.
    if( region != null ) {
      return region;
    }
    // Stack variables hold objects of exactly their declared type, hence the defined region.
    region = createRegionOnStack( state, variable.getType() );
    environment.setRegion( variable, region );
    // A global starts with its initial value only when that value is concrete; otherwise it is
    // read as unknown later.
    if( variable instanceof GlobalVariable ) {
      IExpression initialValue = Environment.getGlobalsMap().getGlobalValue( (GlobalVariable)variable );
      if( initialValue instanceof Value && !(initialValue instanceof UnknownTypedValue) ) {
        state.setValue( region, (Value)initialValue );
      }
    }
    return region;
  }

  /**
   * @return the structure holding the field: the region itself or the object it refers to
   */
  private static StructureRegion getStructure( ISimulationContext context, Region region, IModelField field ) {
    if( region instanceof StructureRegion ) {
      return (StructureRegion)region;
    }
    if( !(region instanceof ScalarRegion) ) {
      return null;
    }
    IModelType declaringType = field.getDeclaringType();
    // The field's declaring type is used as the access type; without a declaring type the access
    // type is null.
    IModelGeneralType accessType = declaringType != null ? declaringType.toGeneralType() : null;
    Region target = dereference( context, region, accessType );
    return target instanceof StructureRegion ? (StructureRegion)target : null;
  }

  /**
   * @return the object the reference held by the region points to, created when unknown
   */
  private static Region dereference( ISimulationContext context, Region pointerRegion, IModelGeneralType accessType ) {
    // A region that is not scalar is already the object itself and is returned unchanged.
    if( !(pointerRegion instanceof ScalarRegion) ) {
      return pointerRegion;
    }
    // listeners are told which region holding the reference is dereferenced, while its value is
    // still the one read there
    context.getListener().regionDereferenced( pointerRegion );
    PathSimulationState state = context.getSimulationState();
    Value reference = state.getRegionValueForDereference( context, (ScalarRegion)pointerRegion );
    ILocation location = state.getReferenceLocationMap().get( reference );
    Region target;
    // A location can serve different access types, so the target depends on the type through which
    // it is accessed.
    if( location instanceof Location && accessType != null ) {
      target = ((Location)location).getReferenceTarget( context, accessType );
    } else if( location != null && location.getReferenceTarget() != null ) {
      target = location.getReferenceTarget();
    } else {
      // An unknown target is created from the recorded value type, or else from the access type. A
      // null access type gives a scalar region. The new location is registered so that later
      // dereferences of the same value return this target.
      RefineableGeneralType knownType = state.getValueType( reference );
      target = knownType != null ? knownType.createRegion( state ) : createRegion( state, accessType, false );
      state.createLocationForReference( reference, target );
      context.getListener().initializeReference( pointerRegion, target );
    }
    return target;
  }

  /**
   * @return the value of the expression when it is an integer constant in the current state, or
   *         <code>null</code>
   */
  public static java.math.BigInteger getConstantValueIfIntegral( ISimpleExpression expression, ISimulationContext context ) {
    if( expression == null ) {
      return null;
    }
    // Integer constants are taken directly; other expressions are read from the state, which may
    // create regions and unknown values.
    Value value = expression instanceof com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant
      ? (Value)expression : getValue( context, expression );
    return value instanceof com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant
      ? ((com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant)value).getValue() : null;
  }
}
