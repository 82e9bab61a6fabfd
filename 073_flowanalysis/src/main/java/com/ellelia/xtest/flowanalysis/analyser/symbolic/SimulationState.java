package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.common.collections.BidirectionalMap11;
import com.ellelia.xtest.common.collections.BidirectionalMapN1;
import com.ellelia.xtest.common.collections.IBidirectionalMap11;
import com.ellelia.xtest.common.collections.IBidirectionalMapN1;
import com.ellelia.xtest.common.collections.LinkedValuesMultiMap4;
import com.ellelia.xtest.common.collections.MultiMap;
import com.ellelia.xtest.common.collections.MultiMap4;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BooleanCastExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.InstanceofExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NAryExpression;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NAryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NotEqualAssertion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.PrimitiveCastExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.SpecialEqualityFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.UnaryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.UnknownDependencyInLoop;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.graph.InequalitiesGraph;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Simulation state with facts: besides the regions and their values it keeps the facts about
 * unknown values, the inequalities graph, the types of referenced objects and, for presenting
 * violations, the names and propagations of regions along the path.
 */
public abstract class SimulationState extends AbstractSimulationState implements IDeepCloneable {

  private InequalitiesGraph _inequalitiesGraph;
  private Map<Value, RefineableGeneralType> _valueTypeMap;
  private MultiMap<RefineableGeneralType, IFact> _typeFactsMap;
  private List<RegionInfo> _regionsInfo;

  protected SimulationState() {
    super();
  }

  @Override
  protected void initialize() {
    // The superclass sets up its maps first; _valueFactsMap is inherited but created here,
    // together with this class's own maps.
    super.initialize();
    _valueFactsMap = new LinkedValuesMultiMap4<UnknownValue, IFact>();
    _inequalitiesGraph = new InequalitiesGraph();
    _valueTypeMap = new LinkedHashMap<Value, RefineableGeneralType>();
    _typeFactsMap = new MultiMap4<RefineableGeneralType, IFact>();
    _regionsInfo = new ArrayList<RegionInfo>();
  }

  /**
   * @return environment of variables of the state
   */
  public abstract Environment getEnvironment();

  //////////////////////////////////////////////////////////////////////////// 
  // Maps.

  public final InequalitiesGraph getInequalitiesGraph() {
    return _inequalitiesGraph;
  }

  public final IBidirectionalMapN1<Region, Value> getRegionValueMap() {
    return _regionValueMap;
  }

  public final MultiMap<UnknownValue, IFact> getValueFactsMap() {
    return _valueFactsMap;
  }

  public final Map<Region, ILocation> getRegionLocationMap() {
    return _regionLocationMap;
  }

  public final Map<RefineableGeneralType, ILocation> getRegionTypeLocationMap() {
    return _regionTypeLocationMap;
  }

  public final IBidirectionalMap11<Value, ILocation> getReferenceLocationMap() {
    return _referenceLocationMap;
  }

  public final Map<Value, RefineableGeneralType> getValueTypeMap() {
    return _valueTypeMap;
  }

  public final MultiMap<RefineableGeneralType, IFact> getTypeFactsMap() {
    return _typeFactsMap;
  }

  //////////////////////////////////////////////////////////////////////////// 
  // Values and types.

  @Override
  public void setValue( Region region, Value value ) {
    // A null value unbinds the region instead of storing null, so super.setValue only ever sees
    // non-null values.
    if( value == null ) {
      _regionValueMap.remove( region );
    } else {
      super.setValue( region, value );
    }
  }

  /**
   * Assigns the value to the region; the previous value is removed when nothing uses it anymore.
   */
  public void setValue( Region region, Value value, ISimulationContext context ) {
    // The previous value is read before it is overwritten. It is handed to removal only when it
    // differs, so assigning the same value again keeps it.
    Value previousValue = getValue( region );
    setValue( region, value );
    if( previousValue != null && !previousValue.equals( value ) ) {
      removeValue( previousValue, context );
    }
  }

  /**
   * @return all regions holding the value
   */
  public Set<Region> getRegionsStoringValue( Value value ) {
    // Returns a copy, so callers can rebind regions while they iterate over it.
    return new LinkedHashSet<Region>( _regionValueMap.getKeys( value ) );
  }

  /**
   * Returns the value of a region holding a reference, creating an unknown value when the region
   * has none yet; the listener is told the reference is about to be dereferenced.
   */
  public Value getRegionValueForDereference( ISimulationContext context, ScalarRegion region ) {
    Value value = getValue( region );
    // A region with no value gets an unknown value, so the listener always has a value to report.
    if( value == null ) {
      value = createUnknownValue();
      setValue( region, value );
    }
    // The listener is told even when the value already existed.
    context.getListener().referenceIsAboutToBeDereferenced( value );
    return value;
  }

  public Collection<Value> getTypedValues() {
    return _valueTypeMap.keySet();
  }

  /**
   * @return the refineable type of the object referenced by the value, or <code>null</code>
   */
  public RefineableGeneralType getValueType( Value value ) {
    return _valueTypeMap.get( value );
  }

  public void setValueType( Value value, RefineableGeneralType type ) {
    if( type == null ) {
      _valueTypeMap.remove( value );
    } else {
      _valueTypeMap.put( value, type );
    }
  }

  /**
   * @return the value whose referenced object has the given type, or <code>null</code>
   */
  public Value getValueOfType( RefineableGeneralType type ) {
    for( Map.Entry<Value, RefineableGeneralType> entry : _valueTypeMap.entrySet() ) {
      // Types are compared by identity, not equals. The first match in insertion order wins, and
      // each call scans the whole map.
      if( entry.getValue() == type ) {
        return entry.getKey();
      }
    }
    return null;
  }

  /**
   * @return the facts (instanceof facts) depending on the given type
   */
  public Collection<IFact> getTypeFacts( RefineableGeneralType type ) {
    Set<IFact> facts = _typeFactsMap.get( type );
    // With no facts it returns a new empty set; adding to that set registers nothing.
    return facts != null ? facts : new LinkedHashSet<IFact>();
  }

  /**
   * @return the type of the object the reference points to: the type of its target region or the
   *         type the reference was given, or <code>null</code>
   */
  public RefineableGeneralType getReferenceTargetType( Value reference ) {
    ILocation location = _referenceLocationMap.get( reference );
    // Order of precedence: the type stored on the location, then the type of a compound target,
    // then the value-type map.
    if( location instanceof Location ) {
      RefineableGeneralType type = ((Location)location).getReferenceTargetType();
      if( type != null ) {
        return type;
      }
    }
    Region target = location != null ? location.getReferenceTarget() : null;
    if( target instanceof CompoundRegion ) {
      return ((CompoundRegion<?>)target).getGeneralType();
    }
    return _valueTypeMap.get( reference );
  }

  //////////////////////////////////////////////////////////////////////////// 
  // References.

  @Override
  protected ILocation createLocation( Region referenceTarget, Value referenceValue ) {
    return new Location( referenceTarget, referenceValue, this );
  }

  /**
   * Removes the reference value from the reference map.
   *
   * @return the location of the reference or <code>null</code>
   */
  public Location removeReference( Value reference ) {
    ILocation location = _referenceLocationMap.remove( reference );
    // A location that is not a Location is still removed but reported as null.
    return location instanceof Location ? (Location)location : null;
  }

  /**
   * The object referenced by the value is freed: its region and everything only it uses is
   * removed.
   */
  public void removeReferenceTarget( ISimulationContext context, Value reference ) {
    Region target = getReferenceTarget( reference );
    // Without a target there is nothing to collect, so only the reference's map entry goes.
    if( target != null ) {
      GarbageCollector.INSTANCE.removeRegionWithReference( target, context );
    } else {
      removeReference( reference );
    }
  }

  /**
   * The reference value is known to point to the given region now; the facts about the value are
   * told about it.
   */
  public void initializeReference( Value reference, Region referenceTarget, Modifications modifications ) {
    // The old location and its type entry are dropped first, so the type no longer points at the
    // old location when the new one is created.
    ILocation oldLocation = _referenceLocationMap.remove( reference );
    if( oldLocation instanceof Location ) {
      RefineableGeneralType type = ((Location)oldLocation).getReferenceTargetType();
      if( type != null ) {
        _regionTypeLocationMap.remove( type );
      }
    }
    createLocationForReference( reference, referenceTarget );
    if( reference instanceof UnknownValue ) {
      // Iterates over a copy because removing facts below changes the value-facts map.
      for( IFact fact : new ArrayList<IFact>( getFacts( (UnknownValue)reference ) ) ) {
        // A fact that reports true is removed from every unknown value it mentions, not just from
        // the reference.
        if( fact.referenceInitialized( modifications, reference ) ) {
          final IFact removedFact = fact;
          fact.visitValues( new IUnknownValueVisitor() {
            @Override
            public void visitUnknownValue( UnknownValue value ) {
              _valueFactsMap.remove( value, removedFact );
            }
          } );
        }
      }
    }
  }

  /**
   * Returns the array the reference held by the region points to; the array is created (or the
   * target adapted) when needed.
   */
  public ArrayRegion getArrayReferenceTarget( ISimulationContext context, IModelGeneralType componentType,
                                              IModelGeneralType arrayType, ScalarRegion region ) {
    Value reference = getValue( region );
    // Same as for dereferencing: a region with no value gets a new unknown value before its target
    // is looked up.
    if( reference == null ) {
      reference = createUnknownValue();
      setValue( region, reference );
    }
    ILocation location = _referenceLocationMap.get( reference );
    // An existing location decides which array to return. Only without a location is a new array
    // created, bound and reported to the listener.
    if( location instanceof Location ) {
      return ((Location)location).getArrayRegion( context, componentType, arrayType );
    }
    ArrayRegion arrayRegion = createArrayRegion( context, arrayType, false );
    createLocationForReference( reference, arrayRegion );
    context.getListener().initializeReference( region, arrayRegion );
    return arrayRegion;
  }

  //////////////////////////////////////////////////////////////////////////// 
  // Sub-regions.

  /**
   * @return the region of the field, created when the structure has none yet
   */
  public Region getFieldRegion( StructureRegion structureRegion, IModelField field ) {
    Region fieldRegion = structureRegion.getFieldRegion( field );
    // Created on demand on the stack with the field's general type, and bound at once so later
    // calls return the same region.
    if( fieldRegion == null ) {
      fieldRegion = USimulationState.createRegionOnStack( this, field.getGeneralType() );
      setFieldRegion( structureRegion, field, fieldRegion );
    }
    return fieldRegion;
  }

  /**
   * @return the region of the array element, created when the array has none yet
   */
  public Region getArrayElementRegion( ISimulationContext context, ArrayRegion arrayRegion, Value index ) {
    Region elementRegion = arrayRegion.getElementRegion( index );
    if( elementRegion == null ) {
      elementRegion = arrayRegion.createElementRegion( context, this, index );
      setArrayElementRegion( arrayRegion, index, elementRegion );
    }
    return elementRegion;
  }

  /**
   * Binds the element region to the index; with <code>bRemovePrevious</code> a different region
   * bound to the index before is removed.
   */
  public void setArrayElementRegion( ISimulationContext context, ArrayRegion arrayRegion, Value index,
                                     Region elementRegion, boolean bRemovePrevious ) {
    Region previous = arrayRegion.getElementRegion( index );
    // Binding the same region again changes nothing. A different previous region is first unbound
    // from the array's sub-regions, and with bRemovePrevious it is also collected.
    if( previous != null && !previous.equals( elementRegion ) ) {
      _subRegionBindingMap.removeSubRegion( arrayRegion, previous );
      if( bRemovePrevious ) {
        removeRegion( previous, context );
      }
    }
    // Bound even when the region is unchanged.
    setArrayElementRegion( arrayRegion, index, elementRegion );
  }

  /**
   * Binds the element region to the index, removing a different region bound to the index before.
   */
  public void setArrayElementRegion( ISimulationContext context, ArrayRegion arrayRegion, Value index,
                                     Region elementRegion ) {
    setArrayElementRegion( context, arrayRegion, index, elementRegion, true );
  }

  public void removeSubRegion( CompoundRegion<?> containingRegion, Region subRegion ) {
    _subRegionBindingMap.removeSubRegion( containingRegion, subRegion );
  }

  public void removeAllSubRegions( CompoundRegion<?> containingRegion ) {
    _subRegionBindingMap.removeSubRegions( containingRegion );
  }

  //////////////////////////////////////////////////////////////////////////// 
  // Facts.

  public BinaryExpressionFact createBinaryExpressionFact( UnknownValue leftHandSide, BinaryExpression expression ) {
    BinaryExpressionFact fact = new BinaryExpressionFact( leftHandSide, expression );
    registerNewFact( fact );
    return fact;
  }

  public NAryExpressionFact createNAryExpressionFact( UnknownValue leftHandSide, NAryExpression expression ) {
    NAryExpressionFact fact = new NAryExpressionFact( leftHandSide, expression );
    registerNewFact( fact );
    return fact;
  }

  /**
   * Creates the fact and lets it take the bounds of its operand from the inequalities graph.
   */
  public UnaryExpressionFact createUnaryExpressionFact( UnknownValue leftHandSide, UnaryOperator operator,
                                                       UnknownValue operand, ISimulationContext context ) {
    UnaryExpressionFact fact = new UnaryExpressionFact( leftHandSide, operator, operand );
    registerNewFact( fact );
    // With a null context the fact is registered but gets no bounds from the graph, and no
    // modifications are applied.
    if( context != null ) {
      Modifications modifications = new Modifications();
      fact.inequalitiesGraphUpdated( modifications, _inequalitiesGraph, context );
      context.apply( modifications );
    }
    return fact;
  }

  public PrimitiveCastExpressionFact createPrimitiveCastExpressionFact( ISimulationContext context,
                                                                       UnknownValue leftHandSide,
                                                                       UnknownValue operand,
                                                                       IModelGeneralType sourceType,
                                                                       IModelGeneralType targetType ) {
    PrimitiveCastExpressionFact fact = new PrimitiveCastExpressionFact( leftHandSide, operand, sourceType, targetType );
    registerNewFact( fact );
    return fact;
  }

  public BooleanCastExpressionFact createBooleanCastExpressionFact( UnknownValue leftHandSide, UnknownValue operand,
                                                                   IModelGeneralType targetType ) {
    // The source type is always the dialect's primitive boolean, whatever the operand is.
    IModelGeneralType sourceType = targetType.getLanguageDialect().getPrimitiveBoolean();
    BooleanCastExpressionFact fact = new BooleanCastExpressionFact( leftHandSide, operand, sourceType, targetType );
    registerNewFact( fact );
    return fact;
  }

  /**
   * The fact is registered with its values and with the type of the object its operand references,
   * so that refining that type updates the fact.
   */
  public InstanceofExpressionFact createInstanceofExpressionFact( UnknownValue leftHandSide, UnknownValue operand,
                                                                 IModelGeneralType type ) {
    InstanceofExpressionFact fact = new InstanceofExpressionFact( leftHandSide, operand, type );
    registerNewFact( fact );
    RefineableGeneralType operandType = getReferenceTargetType( operand );
    // When the operand's target type is unknown, the fact is not linked to any type, so refining a
    // type later does not reach it.
    if( operandType != null ) {
      _typeFactsMap.add( operandType, fact );
    }
    return fact;
  }

  public SpecialEqualityFact createSpecialEqualityFact( UnknownValue lhsAndOperand, boolean bEquals,
                                                       UnknownValue anotherOperand, IModelGeneralType lhsType ) {
    SpecialEqualityFact fact = new SpecialEqualityFact( lhsAndOperand, bEquals, anotherOperand );
    // A null lhsType leaves the fact as it was constructed.
    if( lhsType != null ) {
      fact.setLhsType( lhsType );
    }
    registerNewFact( fact );
    return fact;
  }

  public UnknownDependencyInLoop createUnknownDependencyInLoop( UnknownValue leftHandSide, UnknownValue operand ) {
    UnknownDependencyInLoop fact = new UnknownDependencyInLoop( leftHandSide, operand );
    registerNewFact( fact );
    return fact;
  }

  /**
   * Records "first operator second" in the inequalities graph and tells the facts of the values
   * involved.
   */
  public void assertInequality( ISimulationContext context, Value first, Value second, InequalityOperator operator ) {
    // The graph is updated first so the facts see the new inequality. Modifications from both
    // values are collected and applied once, after the listener is told.
    _inequalitiesGraph.assertInequality( context, first, second, operator );
    Modifications modifications = new Modifications();
    if( first instanceof UnknownValue ) {
      notifyInequalitiesGraphUpdated( modifications, (UnknownValue)first, context );
    }
    if( second instanceof UnknownValue ) {
      notifyInequalitiesGraphUpdated( modifications, (UnknownValue)second, context );
    }
    context.getListener().inequalitiesGraphUpdated();
    context.apply( modifications );
  }

  /**
   * Each fact of the value checks whether the graph decides something for it.
   */
  public void notifyInequalitiesGraphUpdated( Modifications modifications, UnknownValue value,
                                              ISimulationContext context ) {
    // Iterates over a copy because facts may be removed while they are notified.
    for( IFact fact : new ArrayList<IFact>( getFacts( value ) ) ) {
      fact.inequalitiesGraphUpdated( modifications, _inequalitiesGraph, context );
    }
  }

  public void assertNotEquality( ISimulationContext context, UnknownValue first, Value second ) {
    Modifications modifications = new Modifications();
    assertNotEquality( context, first, second, modifications );
    context.apply( modifications );
  }

  /**
   * Records that the two values differ; facts of the values are told about the assertion and
   * validated against it.
   */
  public void assertNotEquality( ISimulationContext context, UnknownValue first, Value second,
                                 Modifications modifications ) {
    // Asserting that a value differs from itself is a contradiction and aborts this path of the
    // simulation.
    if( first.equals( second ) ) {
      throw new ValuesContradictionException( "A value cannot differ from itself:", first ); //$NON-NLS-1$
    }
    // A repeated assertion returns early: no fact is told and the listener is not called.
    if( USimulationState.containsNotEqualAssertion( this, first, second ) ) {
      return;
    }
    NotEqualAssertion assertion = new NotEqualAssertion( first, second );
    // The related facts are collected before the assertion is registered, so the set holds only
    // facts that existed already.
    Collection<IFact> related = new LinkedHashSet<IFact>( getFacts( first ) );
    if( second instanceof UnknownValue ) {
      related.addAll( getFacts( (UnknownValue)second ) );
    }
    registerNewFact( assertion );
    for( IFact fact : related ) {
      fact.assertionsUpdated( modifications, assertion, this );
      assertion.validate( fact, modifications );
    }
    // A null context skips only the listener; the modifications are still recorded for the caller
    // to apply.
    if( context != null ) {
      context.getListener().assertionFound( first,
                                            com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator.NOT_EQUAL,
                                            second );
    }
  }

  //////////////////////////////////////////////////////////////////////////// 
  // Removal (garbage collection).

  public static void removeRegion( Region region, ISimulationContext context ) {
    GarbageCollector.INSTANCE.removeRegion( region, context );
  }

  public void removeRegion( Region region, ISimulationContext context, ISimpleLValue removedVariable ) {
    GarbageCollector.INSTANCE.removeRegion( region, context, removedVariable );
  }

  public static void removeRegionWithReference( Region region, ISimulationContext context ) {
    GarbageCollector.INSTANCE.removeRegionWithReference( region, context );
  }

  public static void removeValue( Value value, ISimulationContext context ) {
    GarbageCollector.INSTANCE.removeValue( value, context );
  }

  /**
   * Removes the fact from the values it refers to; with a context the values no longer used are
   * scheduled for removal.
   */
  public static void removeFact( IFact fact, Modifications modifications, ISimulationContext context ) {
    // With a null context the call does nothing, and the fact stays attached to its values.
    if( context != null ) {
      GarbageCollector.INSTANCE.removeFact( fact, modifications, context );
    }
  }

  //////////////////////////////////////////////////////////////////////////// 
  // Region names and propagations along the path (used to describe violations).

  public List<RegionInfo> getRegionsInfo() {
    // Read-only view; entries are added only through saveRegNameOnPathElement and savePropagation.
    return Collections.unmodifiableList( _regionsInfo );
  }

  /**
   * Remembers the name of the region at the last element of the path.
   */
  public void saveRegNameOnPathElement( Region region, String sName, FlowPath path ) {
    getRegionInfo( path ).setName( region, sName );
  }

  /**
   * Remembers that the target region got its value from the source region at the last element of
   * the path.
   */
  public void savePropagation( Region source, Region target, FlowPath path ) {
    getRegionInfo( path ).addPropagation( source, target );
  }

  /**
   * @return the last name remembered for the region or <code>null</code>
   */
  public String findLastSavedName( Region region ) {
    // Searches from the newest entry to the oldest, so the latest saved name wins.
    for( int i = _regionsInfo.size() - 1; i >= 0; i-- ) {
      String sName = _regionsInfo.get( i ).getName( region );
      if( sName != null ) {
        return sName;
      }
    }
    return null;
  }

  private RegionInfo getRegionInfo( FlowPath path ) {
    com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer pointer = path.getLastElementPointer();
    // Saves on the same last path element share one RegionInfo; a new element appends a new one.
    // The tracked variable message index is always 0 here.
    if( !_regionsInfo.isEmpty() ) {
      RegionInfo last = _regionsInfo.get( _regionsInfo.size() - 1 );
      if( last.getFlowPathElementPointer().equals( pointer ) ) {
        return last;
      }
    }
    RegionInfo info = new RegionInfo( pointer, 0 );
    _regionsInfo.add( info );
    return info;
  }

  //////////////////////////////////////////////////////////////////////////// 
  // Cloning.

  @Override
  @SuppressWarnings( { "unchecked", "rawtypes" } )
  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    // super.clone copies every field by reference, so each map is replaced below; otherwise
    // changes in the clone would reach the original.
    SimulationState clone = (SimulationState)super.clone();
    // Registered before any element is cloned, so elements that refer back to this state resolve
    // to the clone.
    clones.put( this, clone );

    clone._regionValueMap = new BidirectionalMapN1<Region, Value>( new LinkedHashMap<Region, Value>(),
                                                                   new LinkedValuesMultiMap4<Value, Region>() );
    for( Map.Entry<Region, Value> entry : _regionValueMap.entrySet() ) {
      // Keys go through Region.CLONER: compound regions are copied and other regions are shared.
      // Values are shared.
      clone._regionValueMap.put( Region.CLONER.cloneElement( clones, entry.getKey() ), entry.getValue() );
    }
    clone._referenceLocationMap = new BidirectionalMap11<Value, ILocation>();
    for( Map.Entry<Value, ILocation> entry : _referenceLocationMap.entrySet() ) {
      clone._referenceLocationMap.put( entry.getKey(), UDeepCloning.tryClone( clones, entry.getValue() ) );
    }
    clone._regionLocationMap = new LinkedHashMap<Region, ILocation>();
    for( Map.Entry<Region, ILocation> entry : _regionLocationMap.entrySet() ) {
      clone._regionLocationMap.put( Region.CLONER.cloneElement( clones, entry.getKey() ),
                                    UDeepCloning.tryClone( clones, entry.getValue() ) );
    }
    clone._regionTypeLocationMap = new LinkedHashMap<RefineableGeneralType, ILocation>();
    for( Map.Entry<RefineableGeneralType, ILocation> entry : _regionTypeLocationMap.entrySet() ) {
      clone._regionTypeLocationMap.put( UDeepCloning.tryClone( clones, entry.getKey() ),
                                        UDeepCloning.tryClone( clones, entry.getValue() ) );
    }
    // The binding map is cloned through the same clones map, so it refers to the same compound
    // region copies as the maps above.
    clone._subRegionBindingMap = UDeepCloning.getClone( clones, _subRegionBindingMap );
    clone._indexArraysMap = new MultiMap4<UnknownValue, ArrayRegion>();
    for( Map.Entry<UnknownValue, Set<ArrayRegion>> entry : _indexArraysMap.entrySet() ) {
      for( ArrayRegion region : entry.getValue() ) {
        // getClone with the shared clones map gives the same copy of an array however many indices
        // refer to it.
        clone._indexArraysMap.add( entry.getKey(), UDeepCloning.getClone( clones, region ) );
      }
    }
    clone._valueFactsMap = new LinkedValuesMultiMap4<UnknownValue, IFact>();
    for( Map.Entry<UnknownValue, Set<IFact>> entry : _valueFactsMap.entrySet() ) {
      for( IFact fact : entry.getValue() ) {
        clone._valueFactsMap.add( entry.getKey(), UDeepCloning.getClone( clones, fact ) );
      }
    }
    // The inequalities graph is cloned through the same map as the facts, so any objects they
    // share stay shared in the clone.
    clone._inequalitiesGraph = UDeepCloning.getClone( clones, _inequalitiesGraph );
    clone._valueTypeMap = new LinkedHashMap<Value, RefineableGeneralType>();
    for( Map.Entry<Value, RefineableGeneralType> entry : _valueTypeMap.entrySet() ) {
      // Types are cloned through the shared map, so a type used here and as a key in _typeFactsMap
      // becomes one object; getValueOfType compares types by identity.
      clone._valueTypeMap.put( entry.getKey(), UDeepCloning.getClone( clones, entry.getValue() ) );
    }
    clone._typeFactsMap = new MultiMap4<RefineableGeneralType, IFact>();
    for( Map.Entry<RefineableGeneralType, Set<IFact>> entry : _typeFactsMap.entrySet() ) {
      RefineableGeneralType type = UDeepCloning.getClone( clones, entry.getKey() );
      for( IFact fact : entry.getValue() ) {
        clone._typeFactsMap.add( type, UDeepCloning.getClone( clones, fact ) );
      }
    }
    // Only the list is new; the RegionInfo entries are shared. A name saved on the last entry's
    // path element therefore shows in both states.
    clone._regionsInfo = new ArrayList<RegionInfo>( _regionsInfo );
    return clone;
  }
}
