package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.CompoundRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.StructureRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.FieldBinding;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.rules.AbstractReachabilityChecker;
import com.ellelia.xtest.flowanalysis.rules.AbstractSubRegionsTrackedSet;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelField;
import com.ellelia.xtest.language.api.matchers.IModelMemberMatcher;

import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Specialization of the class that tracks a set of referring regions and information about regions
 * referred by the referring regions, additionally tracking regions that got initialized.
 * <p>
 * For the {@code false} value of the {@code bCallCopyForward} parameter method
 * {@code isNotInitializedOrContainsNotInitializedSubregions()} doesn't track not initialized
 * regions but only queries the state.
 *
 */
public final class NotInitializedRegionsTrackedSet extends AbstractSubRegionsTrackedSet {

  /**
   * Regions that got initialized; its elements do not require initialization.
   */
  private Set<Region> _initializedRegions = null;

  /**
   * Fields it matches are skipped only when partial initialization is allowed.
   */
  private final IModelMemberMatcher _ignoredFieldMatcher;

  public NotInitializedRegionsTrackedSet(
      Set<Region> initialSet, SimulationBasedRuleEnforcer.RuleState state, IModelMemberMatcher ignoredFieldMatcher) {
    super(initialSet, state);
    _initializedRegions = new HashSet<Region>();
    _ignoredFieldMatcher = ignoredFieldMatcher;
  }

  /**
   * Initialization follows a copy: the target counts as initialized only when the source already
   * is.
   */
  public void regionCopy(Region source, Region target) {
    if (_initializedRegions.contains(source)) {
      _initializedRegions.add(target);
    }
  }

  /**
   * Checks if the region is not initialized. That is if the {@code region} is present in the
   * container, or it has a not initialized parent.
   */
  @Override
  public boolean contains(Region region) {
    // Querying is allowed to call copyForward, so this check can change the tracked container.
    return isNotInitialized(region, true);
  }

  @Override
  public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
    // The clone is registered before its initialized set is copied, so cyclic references inside
    // that set resolve to this clone.
    NotInitializedRegionsTrackedSet clone =
        (NotInitializedRegionsTrackedSet) super.deepClone(clones);
    clones.put(this, clone);

    clone._initializedRegions = UCollection.<Region>createHashSet(_initializedRegions.size());
    UDeepCloning.copyValues(clones, _initializedRegions, clone._initializedRegions);

    return clone;
  }

  public boolean hasInitializedRegion() {
    return !_initializedRegions.isEmpty();
  }

  /**
   * Marks the given region as initialized.
   *
   * @return {@code true} if the region or other regions referred by it was present in the set or
   *     one of the regions referred by the {@code region} contains not initialized region.
   */
  @Override
  public boolean remove(Region definedRegion) {
    // Only queries here (bCallCopyForward false), so removing an already initialized region leaves
    // the container unchanged and returns false.
    boolean removeResult = isNotInitializedOrContainsNotInitializedSubregions(definedRegion, false);
    if (!removeResult) { // No uninitialized values
      return false;
    }

    // Skip all enclosing structures
    final CompoundRegion<?> parentRegion = getParentRegion(definedRegion);
    CompoundRegion<?> regionToInitialize = parentRegion;
    // Walks up through nested structures so that a field of a struct inside an array element is
    // seen as belonging to the array.
    while (regionToInitialize instanceof StructureRegion) {
      regionToInitialize = getParentRegion(regionToInitialize);
    }

    // Element of an array field initializes the field region
    Region initializedRegion = definedRegion;
    if (regionToInitialize instanceof ArrayRegion) {
      ArrayRegion arrayRegion = (ArrayRegion) regionToInitialize;
      FieldBinding fieldBinding =
          getFieldBindingIfArrayElementIsElementOfArrayField(arrayRegion);
      // Writing an element of an array held in an array field marks the whole field region
      // initialized.
      initializedRegion = fieldBinding == null ? definedRegion : fieldBinding.getRegion();
    }

    return addInitialized(initializedRegion);
  }

  @Override
  public void removeAll(Collection<Region> referringRegions) {
    // Each region is handled on its own; a successful addInitialized may clear the whole container
    // along the way.
    for (Region region : referringRegions) {
      remove(region);
    }
  }

  @Override
  public String toString() {
    if (_initializedRegions.isEmpty()) {
      return super.toString();
    } else {
      return super.toString() + " except " + _initializedRegions.toString();
    }
  }

  @Override
  protected boolean shouldBeSkipped(Region region) {
    // Initialized regions, including union members covered by a bigger initialized member, are
    // skipped by the base class.
    return containsInitializedRegion(region);
  }

  /**
   * Helper method. Calls {@code isNotInitializedOrContainsNotInitializedSubregions()}.
   *
   * @param region The checked region.
   * @return {@code true} if the region or other regions referred by it was present in the set or
   *     one of the regions referred by the {@code region} contains not initialized region.
   */
  boolean isNotInitializedOrContainsNotInitializedSubregions(Region region) {
    return isNotInitializedOrContainsNotInitializedSubregions(region, true);
  }

  boolean addInitialized(Region initializedRegion) {
    return addInitialized(initializedRegion, true);
  }

  /**
   * A region that is tracked directly is removed, and by default the whole container is cleared.
   * Otherwise it is recorded as initialized, and the parents are updated, which can recurse
   * upward. Returns false only if the region was already recorded.
   */
  boolean addInitialized(Region initializedRegion, boolean clearAllRegions) {
    if (getContainer().remove(initializedRegion)) {
      if (clearAllRegions) {
        getContainer().clear();
      }
      return true;
    }
    if (_initializedRegions.add(initializedRegion)) {
      updateParentOfInitialized(initializedRegion);
      // The container is cleared only when every tracked structure has all of its fields
      // initialized; partial initialization does not count here.
      if (clearAllRegions && allSubregionsGotInitialized(false)) {
        // all tracked regions are initialized
        getContainer().clear();
      }
      return true;
    }
    return false;
  }

  private boolean allSubregionsGotInitialized(boolean allowPartialInitialization) {
    // Iterates over a copy, because the checks below can call getParentRegion, which adds
    // initialized regions and may clear the container.
    Set<Region> regions = new LinkedHashSet<Region>(getContainer());
    for (Region region : regions) {
      if (!_initializedRegions.contains(region)
          && region instanceof StructureRegion
          && hasUninitializedFields((StructureRegion) region, allowPartialInitialization)) {
        return false;
      }
    }

    return true;
  }

  private void checkIncorrectState(Region initializedRegion) {
    // Throws if any region reachable from the given one is already recorded as initialized.
    new AbstractReachabilityChecker(getSimulationState(), _initializedRegions) {
      @Override
      protected void regionReachable(Region region) {
        throw new ParasoftRuntimeException("Treating initialized region as not-initialized");
      }
    }
    .checkReachable(initializedRegion);
  }

  private boolean containsInitializedRegion(Region region) {
    if (_initializedRegions.contains(region)) {
      return true;
    }

    // A union member counts as initialized when a bigger member of the same union already covers
    // its bytes.
    if (isUnionFieldInitializedByBiggerField(region)) {
      return true;
    }

    return false;
  }

  /**
   * Checks if the container contains the compound region or if the region has a not initialized
   * parent.
   *
   * @return {@code true} if the compound region is not initialized.
   */
  private boolean containsNotInitializedSubregions(
      CompoundRegion compoundRegion, boolean bCallCopyForward) {
    // Direct membership is checked before walking up to the parents.
    if (getContainer().contains(compoundRegion)) {
      return true;
    }
    return hasNotInitializedParent(compoundRegion, bCallCopyForward);
  }

  private ArrayRegion getArrayContainingSubarray(ArrayRegion arrayRegion) {
    SimulationState simState = getSimulationState();
    Value reference = simState.getReference(arrayRegion);
    Collection<Region> referringRegions = simState.getReferringRegions(reference);
    // Returns the first referring region whose parent is an array; null if none is.
    for (Region referringRegion : referringRegions) {
      CompoundRegion parentOfSubarray = getParentRegion(referringRegion);
      if (parentOfSubarray instanceof ArrayRegion) {
        return (ArrayRegion) parentOfSubarray;
      }
    }
    return null;
  }

  private FieldBinding getFieldBindingIfArrayElementIsElementOfArrayField(ArrayRegion arrayRegion) {
    AbstractSimulationState state = getSimulationState();
    Collection<Region> referringRegions =
        USimulationStateReading.getReferringRegions(state, arrayRegion);
    for (Region referringRegion : referringRegions) {
      // Referring regions that are already initialized are ignored, so an initialized field does
      // not become the parent.
      if (!_initializedRegions.contains(referringRegion)) {
        SubRegionBinding subRegionBinding = state.getSubRegionBinding(referringRegion);
        if (subRegionBinding instanceof FieldBinding) {
          FieldBinding fieldBinding = (FieldBinding) subRegionBinding;
          // Only bindings whose declared field type is an array qualify.
          if (fieldBinding.getSourceField().getGeneralType().isArray()) {
            return fieldBinding;
          }
        }
      }
    }
    return null;
  }

  /**
   * Finds a parent region of the {@code region} parameter.<br>
   * Parent of an array is the region containing the array field referring to it, or an array
   * containing it as a subarray.
   *
   * @return The parent region or {@code null} if the region does not have a parent.
   */
  private CompoundRegion getParentRegion(Region region) {
    final CompoundRegion parentRegion;

    // An array's parent is the region holding the array field that refers to it, or else an
    // enclosing array of which it is a subarray.
    if (region instanceof ArrayRegion) {
      ArrayRegion arrayRegion = (ArrayRegion) region;
      // Is the array present as element of array field?
      FieldBinding fieldBinding = getFieldBindingIfArrayElementIsElementOfArrayField(arrayRegion);
      if (fieldBinding != null) {
        parentRegion = fieldBinding.getContainingRegion();
      } else { // Try to get parent array
        parentRegion = getArrayContainingSubarray(arrayRegion);
      }
    } else {
      SubRegionBinding region2Field = getSimulationState().getSubRegionBinding(region);
      if (region2Field == null) {
        return null;
      }
      // Array field referring to an array with initialized elements is initialized
      if (region2Field instanceof FieldBinding
          && ((FieldBinding) region2Field).getSourceField().getGeneralType().isArray()) {
        Region substate =
            USimulationStateReading.getReferenceTarget(getSimulationState(), region);

        if (substate instanceof ArrayRegion) {
          ArrayRegion arrayRegion = (ArrayRegion) substate;
          // Side effect: a lookup on an array field whose target array has all elements
          // initialized marks that field initialized, without clearing the container.
          if (arrayRegion.areElementsInitialized()) {
            addInitialized(region, false);
          }
        }
      }
      parentRegion = region2Field.getContainingRegion();
    }

    return parentRegion;
  }

  private boolean hasNotInitializedParent(Region region, boolean bCallCopyForward) {
    CompoundRegion parentRegion = getParentRegion(region);

    // Fast return if field has no parent
    if (parentRegion == null) {
      // A region with no parent is not reachable from any tracked region, so it is initialized.
      return false;
    }

    if (containsInitializedRegion(parentRegion)) {
      return false;
    }

    // NOT initialized parent?
    boolean bIsNotInitialized =
        containsNotInitializedSubregions(parentRegion, bCallCopyForward);

    if (bIsNotInitialized) {
      if (bCallCopyForward) {
        ISimulationContext simContext = getState().getSimulationContext();
        Value regionValue = USimulationState.getRegionValue(simContext, region);
        if (regionValue instanceof Constant) {
          // A region with a constant value cannot be uninitialized, so reaching this point is an
          // inconsistent state and throws.
          throw new ParasoftRuntimeException("Treating initialized region as not-initialized");
        }
        if (region instanceof ScalarRegion) {
          ScalarRegion regionScl = (ScalarRegion) region;
          // For an array-typed scalar, the referenced array is copied forward instead, and the
          // region itself is reported as initialized.
          if (regionScl.getType().isArray()) {
            Region substate =
                USimulationState.getArrayReferenceTarget(simContext, regionScl);
            copyForward(parentRegion, substate);
            return false;
          }
        }

        // Throws before copying forward if that would make an already initialized region be
        // tracked as uninitialized again.
        checkIncorrectState(region);
        copyForward(parentRegion, region);
      }
    }

    return bIsNotInitialized;
  }

  private boolean hasUninitializedFields(
      StructureRegion structRegion, boolean allowPartialInitialization) {
    IModelType structureType = USimulationState.getStructureType(structRegion);
    // For a union, one initialized field is enough, so an uninitialized field does not end the
    // search at once.
    boolean isUnion = UFlags.isUnion(structureType.getFlags());
    Collection<IModelField> fields = UModelField.getAllInstanceFields(structureType);
    int structureSize = structureType.toGeneralType().getSize();
    boolean fieldUninitialized = false;
    for (IModelField field : fields) {
      if (allowPartialInitialization && _ignoredFieldMatcher.match(field)) {
        continue;
      }

      Region region = structRegion.getFieldRegion(field);
      boolean notInitialized = isNotInitializedFieldRegion(region, allowPartialInitialization);
      if (notInitialized) {
        // for a union another field may still be initialized, so keep looking
        if (isUnion) {
          fieldUninitialized = true;
          continue;
        } else {
          return true;
        }
      } else {
        // A union counts as initialized through one field only if that field fills the whole
        // union, or if partial initialization is allowed.
        if (isUnion
            && (allowPartialInitialization
                || structureSize == field.getGeneralType().getSize())) {
          // if field is initialized, and struct is union then union is initialized
          return false;
        }
      }
    }
    // Reached for a union with no field that covers it; true if any field was uninitialized. An
    // empty struct returns false.
    return fieldUninitialized;
  }

  /**
   * Checks if the region is not initialized. That is if the {@code region} is present in the
   * container, or it has a not initialized parent.
   *
   * @param region The checked region.
   * @param bCallCopyForward If value {@code true}, then the implementation can call method
   *     {@code copyForward()}, otherwise not.
   * @return {@code true} if the region or other regions referred by it was present in the set or
   *     one of the regions referred by the {@code region} contains not initialized region.
   */
  private boolean isNotInitialized(Region region, boolean bCallCopyForward) {
    // first check if region is initialized
    if (containsInitializedRegion(region)) {
      return false;
    }

    // contained region, and for a structure not all subregions got initialized?
    if (getContainer().contains(region)
        && (!(region instanceof StructureRegion) || !allSubregionsGotInitialized(true))) {
      return true;
    }

    boolean bParentNotInitialized =
        hasNotInitializedParent(region, bCallCopyForward);
    return bParentNotInitialized;
  }

  private boolean isNotInitializedFieldRegion(Region region, boolean allowPartialInitialization) {
    // A field with no region yet has never been written, so it counts as uninitialized.
    if (region == null) {
      return true;
    }

    boolean contains = _initializedRegions.contains(region);
    if (region instanceof StructureRegion) {
      return !contains && hasUninitializedFields((StructureRegion) region, allowPartialInitialization);
    }

    AbstractSimulationState state = getSimulationState();
    Region target = USimulationStateReading.getReferenceTarget(state, region);
    // Fields that refer to an array follow the array's state; this check uses copy-forward mode.
    if (target instanceof ArrayRegion) {
      return isNotInitializedOrContainsNotInitializedSubregions(target);
    }

    return !contains;
  }

  /**
   * Method checks if the region is not initialized or contains not initialized subregions.
   *
   * @param region The checked region.
   * @param bCallCopyForward If value {@code true}, then the implementation can call method
   *     {@code copyForward()}, otherwise not.
   * @return {@code true} if the region or other regions referred by it was present in the set or
   *     one of the regions referred by the {@code region} contains not initialized region.
   */
  private boolean isNotInitializedOrContainsNotInitializedSubregions(
      Region region, boolean bCallCopyForward) {
    // An explicitly initialized region short-circuits before any parent lookup or copyForward.
    if (_initializedRegions.contains(region)) {
      return false;
    }
    // Check if is contained in not-initialized regions
    if (region instanceof CompoundRegion) {
      return containsNotInitializedSubregions((CompoundRegion) region, bCallCopyForward);
    }

    return isNotInitialized(region, bCallCopyForward);
  }

  private boolean isUnionFieldInitializedByBiggerField(Region region) {
    // A result of 0 or more means the initialized bytes reach at least to the end of this region;
    // -1 means unknown or not covered.
    final int result = getInitializedBytesAfterRegion(region, 0);
    return result >= 0;
  }

  /**
   * Returns how many initialized bytes lie after the end of the region, measured within the
   * nearest enclosing union. For example, in a union whose 8-byte member is initialized, a 4-byte
   * field at offset 2 in a struct member gives 8 - 2 - 4 = 2. A return of -1 means a size or
   * offset is unknown.
   */
  private int getInitializedBytesAfterRegion(Region region, int level) {
    final SubRegionBinding fieldBinding = getSimulationState().getSubRegionBinding(region);
    if (!(fieldBinding instanceof FieldBinding)) {
      return -1;
    }

    final FieldBinding fb = (FieldBinding) fieldBinding;
    final IModelField field = fb.getSourceField();
    final int fieldSize = field.getGeneralType().getSize();
    // An unknown size (-1) means coverage cannot be computed.
    if (fieldSize == -1) {
      return -1;
    }

    final StructureRegion struct = fb.getParentRegion();
    int result = -1;
    if (UFlags.isUnion(field.getDeclaringType().getFlags())) {
      result = findMaximumSizeOfInitializedField(struct);
    } else {
      // Not a union member, so the search goes up one level and subtracts this field's offset.
      result = getInitializedBytesAfterRegion(struct, level + 1);
      long offset = field.getOffset();
      if (offset == -1) {
        return -1;
      }
      result -= offset;
    }
    // The field's own size is subtracted only at the starting region; the outer levels use offsets
    // only.
    if (level == 0) {
      result -= fieldSize;
    }
    return result;
  }

  private int findMaximumSizeOfInitializedField(StructureRegion struct) {
    // Stays -1 when no field of the union is initialized.
    int maxSizeOfInitializedField = -1;
    for (IModelField nextField : getAllFields(struct)) {
      final Region nextFieldRegion = struct.getFieldRegion(nextField);
      if (nextFieldRegion != null && _initializedRegions.contains(nextFieldRegion)) {
        maxSizeOfInitializedField =
            Math.max(maxSizeOfInitializedField, nextField.getGeneralType().getSize());
      }
    }
    return maxSizeOfInitializedField;
  }

  private static Collection<IModelField> getAllFields(StructureRegion struct) {
    IModelType type = USimulationState.getStructureType(struct);
    return UModelField.getAllInstanceFields(type);
  }

  private void updateParentOfInitialized(Region initializedRegion) {
    SubRegionBinding subRegionBinding = getSimulationState().getSubRegionBinding(initializedRegion);
    if (subRegionBinding != null) {
      CompoundRegion<?> compoundRegion = subRegionBinding.getContainingRegion();
      // An initialized subarray propagates to the array that contains it; array parents are never
      // collapsed like structures.
      if (compoundRegion instanceof ArrayRegion) {
        ArrayRegion containingArray = getArrayContainingSubarray((ArrayRegion) compoundRegion);
        if (containingArray != null)
          addInitialized(containingArray);
        return;
      }
      Collection<Region> subRegions = compoundRegion.getSubRegions();
      // Once every field of the structure is initialized, the field entries are replaced by the
      // structure itself, which may go on up through further parents.
      if (isInitializedStruct((StructureRegion) compoundRegion, subRegions)) {
        _initializedRegions.removeAll(subRegions);
        addInitialized(compoundRegion);
      }
    }
  }

  private boolean isInitializedStruct(StructureRegion container, Collection<Region> subRegions) {
    Collection<IModelField> fields = getAllFields(container);
    // A structure whose field regions are not all materialized cannot count as fully initialized.
    if (subRegions.size() != fields.size()) {
      return false;
    }
    for (Region subRegion : subRegions) {
      boolean contains = _initializedRegions.contains(subRegion);
      if (!contains && subRegion instanceof ScalarRegion) {
        // Array-typed scalar fields count as initialized here, because their arrays are tracked on
        // their own.
        contains = ((ScalarRegion) subRegion).getType().isArray();
      }
      if (!contains)
        return false;
    }
    return true;
  }

}
