/*
 * Holds the symbolic simulation state at one point. Regions map to values, and many regions may
 * share one value. Reference values map one-to-one to locations, and target regions map to those
 * same locations, so a reference and its target can be found from either side. Sub-region bindings
 * for fields and array elements are kept too, along with the arrays indexed by each unknown value,
 * and facts filed under every unknown value they mention. Subclasses supply the simple-lvalue
 * table and the location factory. References are made through createReference, which reuses the
 * reference already pointing at a target or else creates a fresh unknown value with a new
 * location.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.common.collections.BidirectionalMap11;
import com.ellelia.xtest.common.collections.BidirectionalMapN1;
import com.ellelia.xtest.common.collections.IBidirectionalMap11;
import com.ellelia.xtest.common.collections.IBidirectionalMapN1;
import com.ellelia.xtest.common.collections.LinkedValuesMultiMap4;
import com.ellelia.xtest.common.collections.MultiMap;
import com.ellelia.xtest.common.collections.MultiMap4;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * State of the simulation at a point.
 * <p>
 * It includes a map of values for each region, a map for
 * regions reference targets that are populated as regions are explored, a
 * binding map of regions and their subregions, a list of known values for this
 * state expressed as facts, and an index array map.
 */
public abstract class AbstractSimulationState {

  /**
   * Many regions to one value; getKeys gives every region currently holding a value.
   */
  protected IBidirectionalMapN1<Region, Value> _regionValueMap;
  /**
   * One reference value to one location; getKey gives the reference for a location.
   */
  protected IBidirectionalMap11<Value, ILocation> _referenceLocationMap;
  /**
   * Target region to the location that points at it; together with the map above it leads from a
   * region to its reference.
   */
  protected Map<Region, ILocation> _regionLocationMap;
  protected Map<RefineableGeneralType, ILocation> _regionTypeLocationMap;
  protected SubRegionBindingMap _subRegionBindingMap;
  /**
   * Each unknown value used as an array index, mapped to the arrays it indexes.
   */
  protected MultiMap<UnknownValue, ArrayRegion> _indexArraysMap;
  protected MultiMap<UnknownValue, IFact> _valueFactsMap;

  protected AbstractSimulationState() {
    _regionValueMap = null;
    _referenceLocationMap = null;
    _regionLocationMap = null;
    _regionTypeLocationMap = null;
    _subRegionBindingMap = null;
    _indexArraysMap = null;
    _valueFactsMap = null;

    // Called from the constructor, so an override in a subclass runs before that subclass's own
    // field initializers and constructor body.
    initialize();
  }

  protected void initialize() {
    // Linked maps keep insertion order, so iterating regions and locations gives the same order on
    // every run.
    _regionValueMap = new BidirectionalMapN1<Region, Value>(new LinkedHashMap<Region, Value>(),
        new LinkedValuesMultiMap4<Value, Region>());
    _referenceLocationMap = new BidirectionalMap11<Value, ILocation>();
    _regionLocationMap = new LinkedHashMap<Region, ILocation>();
    _regionTypeLocationMap = new LinkedHashMap<RefineableGeneralType, ILocation>();
    _subRegionBindingMap = new SubRegionBindingMap();
    _indexArraysMap = new MultiMap4<UnknownValue, ArrayRegion>();
  }

  public abstract ISimpleLValueTable getSimpleLValueTable();

  public Value getValue(Region region) {
    return _regionValueMap.get(region);
  }

  /**
   * @return all regions referring to given value
   */
  public Collection<Region> getReferringRegions(Value value) {
    return _regionValueMap.getKeys(value);
  }

  /**
   * The result joins regions holding values, regions in sub-region bindings, reference targets,
   * and regions bound to simple lvalues; the linked set drops duplicates and keeps the order in
   * which each region was first seen.
   */
  public Collection<Region> getRegions() {
    final Set<Region> result = new LinkedHashSet<Region>(_regionValueMap.keySet());

    _subRegionBindingMap.collectRegions(result);
    result.addAll(_regionLocationMap.keySet());

    getSimpleLValueTable().visitSimpleLValueRegionPairs(new ISimpleLValueRegionVisitor() {
      @Override
      public void visit(ISimpleLValue variable, Region region) {
        result.add(region);
      }
    });

    return result;
  }

  public Value createReference(Region referenceTarget) {
    Value referenceValue = getReference(referenceTarget);
    if (referenceValue != null) {
      return referenceValue;
    } else {
      referenceValue = createUnknownValue();
      createLocationForReference(referenceValue, referenceTarget);
    }
    return referenceValue;
  }

  /**
   * A reference with a null target is still entered in the reference map, so hasReferenceTarget
   * reports true for it, but no region leads back to it.
   */
  public final void createLocationForReference(Value referenceValue, Region referenceTarget) {
    final ILocation location = createLocation(referenceTarget, referenceValue);
    _referenceLocationMap.put(referenceValue, location);
    if (referenceTarget != null) {
      _regionLocationMap.put(referenceTarget, location);
    }
  }

  /**
   * Factory method for locations.
   */
  abstract protected ILocation createLocation(Region referenceTarget, Value referenceValue);

  public Set<SubRegionBinding> getSubRegionBindings(Region region) {
    Set<SubRegionBinding> result = _subRegionBindingMap.getSubRegionBindings(region);
    // When the region has no bindings, a new empty set is returned rather than null.
    return result == null ? new LinkedHashSet<SubRegionBinding>() : result;
  }

  /**
   * @return the first binding of the region in a compound region or <code>null</code>
   */
  public SubRegionBinding getSubRegionBinding(Region region) {
    Set<SubRegionBinding> bindings = _subRegionBindingMap.getSubRegionBindings(region);
    // Picks the first binding in the set's iteration order, or null when the region has none.
    return bindings == null || bindings.isEmpty() ? null : bindings.iterator().next();
  }

  public void setFieldRegion(StructureRegion parentRegion, IModelField modelField, Region fieldRegion) {
    _subRegionBindingMap.setFieldRegion(parentRegion, modelField, fieldRegion);
  }

  public void setArrayElementRegion(ArrayRegion arrayRegion, Value index, Region elementRegion) {
    _subRegionBindingMap.setArrayElementRegion(arrayRegion, index, elementRegion);
    // Only unknown indexes are recorded, so getArraysForIndex can find every array whose element
    // was bound through that value.
    if (index instanceof UnknownValue) {
      _indexArraysMap.add((UnknownValue)index, arrayRegion);
    }
  }

  public void setValue(Region region, Value value) {
    // A primitive constant stored into a scalar region of primitive type is cast to that region's
    // type. For example, a constant stored into a long region is cast to long. Any other primitive
    // constant is cast to its own type.
    if (value instanceof PrimitiveConstant && region instanceof ScalarRegion &&
        ((ScalarRegion)region).getType().isPrimitive()) {
      // Try to adjust the value to the scalar region type.
      PrimitiveConstant constant = (PrimitiveConstant)value;
      value = constant.cast(((ScalarRegion)region).getType());
    } else if (value instanceof PrimitiveConstant) {
      // Cast the value to its own type.
      PrimitiveConstant constant = (PrimitiveConstant)value;
      value = constant.cast(constant.getType());
    }
    _regionValueMap.put(region, value);
  }

  /**
   * Leads from the target region to its location, then back to the reference through the
   * one-to-one map; the result is null when no reference points at the region.
   */
  public Value getReference(Region referenceTargetRegion) {
    ILocation location = _regionLocationMap.get(referenceTargetRegion);
    if (location == null) {
      return null;
    }
    Value result = _referenceLocationMap.getKey(location);

    return result;
  }

  public Region getReferenceTarget(Value reference) {
    ILocation location = _referenceLocationMap.get(reference);
    if (location == null) {
      return null;
    } else {
      return location.getReferenceTarget();
    }
  }

  /**
   * Returns whether the given reference value is not null because of relations with
   * other reference values, which in turn are not null.
   *
   * @param reference the reference to check
   * @return <code>true</code> if this reference is not null because of other not null
   * reference
   */
  public boolean isNotNullBecauseOfReferenceTarget(Value reference) {
    // A value with its own location is taken as non-null right away. A value that is not unknown
    // cannot be proven this way, and neither can one held by a primitive scalar region.
    if (hasReferenceTarget(reference)) {
      return true;
    }
    if (!(reference instanceof UnknownValue)) {
      return false;
    }
    for (Region region : _regionValueMap.getKeys(reference)) {
      if (region instanceof ScalarRegion && ((ScalarRegion)region).getType().isPrimitive()) {
        // This reference can be a primitive value (e.g. object.hashCode())
        return false;
      }
    }

    Set<UnknownValue> visitedValues = new HashSet<UnknownValue>();
    visitedValues.add((UnknownValue)reference);
    return isNotNullBecauseOfReferenceTarget((UnknownValue)reference, visitedValues);
  }

  /**
   * Looks through the facts filed under the value for binary facts whose operator is in
   * PLUS_MINUS. If any unknown operand is itself a reference with a location, or is proven the
   * same way in turn, the value counts as non-null. For example, for a fact v = p + 4 where p has
   * a location, the result is true. visitedValues.add returns false for an operand already seen,
   * so cycles among facts end and each operand is explored at most once.
   */
  private boolean isNotNullBecauseOfReferenceTarget(UnknownValue value,
      Set<UnknownValue> visitedValues) {
    if (!_valueFactsMap.containsKey(value)) {
      return false;
    }
    for (IFact fact : _valueFactsMap.get(value)) {
      if (!(fact instanceof BinaryExpressionFact)) {
        continue;
      }
      BinaryExpressionFact binaryFact = (BinaryExpressionFact)fact;
      if (!UOperator.isAnyOf(binaryFact.getOperator(), UOperator.PLUS_MINUS)) {
        continue;
      }
      for (Value val : binaryFact.getExpression().getOperands()) {
        if (val instanceof UnknownValue) {
          UnknownValue unknownVal = (UnknownValue)val;
          if (visitedValues.add(unknownVal) &&
              (_referenceLocationMap.containsKey(unknownVal) ||
              isNotNullBecauseOfReferenceTarget(unknownVal, visitedValues))) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public boolean hasReferenceTarget(Value reference) {
    return _referenceLocationMap.containsKey(reference);
  }

  /**
   * Returns an empty set instead of null when no array uses the index.
   */
  public Set<ArrayRegion> getArraysForIndex(UnknownValue index) {
    Set<ArrayRegion> regions = _indexArraysMap.get(index);
    if (regions == null) {
      return Collections.emptySet();
    }
    return regions;
  }

  final MultiMap<UnknownValue, ArrayRegion> getIndexArraysMap() {
    return _indexArraysMap;
  }

  public final Collection<Value> getAllReferences() {
    // Read-only view of every reference value that has a location.
    return Collections.unmodifiableCollection(_referenceLocationMap.keySet());
  }

  public ArrayRegion createArrayRegion(RefineableGeneralType type) {
    ArrayRegion result = new ArrayRegion(null, type, this);
    // Array regions are registered as facts, so they are filed under the unknown values they
    // contain. Scalar and structure regions below are not registered.
    registerNewFact(result);
    return result;
  }

  public ArrayRegion createArrayRegion(ISimulationContext context, IModelGeneralType type,
      boolean bIsDefined, Value[] lengths) {
    ArrayRegion result = new ArrayRegion(context, type, bIsDefined, lengths);
    registerNewFact(result);
    return result;
  }

  public ArrayRegion createArrayRegion(ISimulationContext context, IModelGeneralType type,
      boolean bIsDefined) {
    ArrayRegion result = new ArrayRegion(context, type, bIsDefined, this);
    registerNewFact(result);
    return result;
  }

  public ScalarRegion createScalarRegion(IModelGeneralType type) {
    ScalarRegion result = new ScalarRegion(type);
    return result;
  }

  public StructureRegion createStructureRegion(RefineableGeneralType type) {
    StructureRegion result = new StructureRegion(type);
    return result;
  }

  public StructureRegion createStructureRegion(IModelGeneralType generalType, IModelType type,
      boolean isDefined) {
    StructureRegion result = new StructureRegion(generalType, type, isDefined);
    return result;
  }

  public UnknownValue createUnknownValue() {
    UnknownValue result = new UnknownValue();
    return result;
  }

  /**
   * The fact is filed under each unknown value it visits, so getFacts on any of those values
   * returns it.
   */
  public void registerNewFact(final IFact fact) {
    fact.visitValues(new IUnknownValueVisitor() {
      @Override
      public void visitUnknownValue(UnknownValue value) {
        _valueFactsMap.add(value, fact);
      }
    });
  }

  public Collection<IFact> getFacts(UnknownValue value) {
    Collection<IFact> facts = _valueFactsMap.get(value);
    // Returns an empty set instead of null when no fact mentions the value.
    if (facts == null) {
      return java.util.Collections.emptySet();
    }
    return facts;
  }

  public Collection<IFact> getAllFacts() {
    // A fact that mentions several unknown values is filed under each of them, and the set keeps
    // only one copy.
    Collection<IFact> facts = new HashSet<IFact>();
    for (Set<IFact> valueFacts : _valueFactsMap.values()) {
      facts.addAll(valueFacts);
    }
    return facts;
  }
}
