/*
 * Models a call to realloc on one simulated path, where flags on the current control flow element
 * pick the failure or success outcome. On failure the target gets zero. On success the region the
 * source pointer refers to is looked up. A new array or structure region is built from the
 * sub-regions that still fit the requested size, or an unknown value is made when no such region
 * applies. The old region is then filled with unknown values, and the result is assigned to the
 * target and reported to the listener.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathElementSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.RefineableGeneralType;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.StructureRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Simulates the effect of calling {@code realloc}.
 */
public class ReallocSimulator implements IAssignmentSimulator {

  /**
   * Pointer argument of realloc; the region it references is the memory being resized.
   */
  private final Region _sourceRegion;
  /**
   * Requested size, compared with element and structure sizes from getSize; only an
   * IntegerConstant takes part in those comparisons.
   */
  private final Value _size;

  public ReallocSimulator(Region sourceRegion, Value size) {
    _sourceRegion = sourceRegion;
    _size = size;
  }

  @Override
  public void simulate(ISimulationContext context, Region targetRegion,
      SimulationDirection simulationDirection) {
    // If the element carries neither flag, simulate does nothing and the target region keeps its
    // value.
    IPathElement currentPathElement = context.getCurrentElement().getPathElement();
    IControlFlowElement cfgElement = currentPathElement.getCfgElement();
    // flag marking the path where realloc failed
    if (UCfeFlags.testFlag(cfgElement, UCfeFlags.FUNCTION_FAILED)) {
      simulateReallocFailed(context, targetRegion, simulationDirection);
    }
    // flag marking the path where realloc succeeded
    else if (UCfeFlags.testFlag(cfgElement, UCfeFlags.FUNCTION_SUCCESS)) {
      simulateReallocSuccess(context, targetRegion, simulationDirection);
    }
  }

  private void simulateReallocFailed(ISimulationContext context, Region targetRegion,
      SimulationDirection simulationDirection) {
    // The failure result is the dialect's zero constant, and the source region is left untouched,
    // unlike the success path.
    Value targetValue = UConstant.getZero(context.getLanguageDialect());
    simulationDirection.executeNewValueAssignment(context, targetValue, targetRegion);
    context.getListener().regionAssignment(targetRegion, targetValue,
        RegionAssignmentInfo.getOrCreate(4L));
  }

  private void simulateReallocSuccess(ISimulationContext context, Region targetRegion,
      SimulationDirection simulationDirection) {

    PathSimulationState simulationState = context.getSimulationState();
    // May be null, in which case the final branch makes an unknown value and the reset below is
    // skipped.
    Region refTarget = USimulationStateReading.getReferenceTarget(simulationState, _sourceRegion);

    Value targetValue;
    if (refTarget instanceof ArrayRegion) {
      ArrayRegion sourceArray = (ArrayRegion) refTarget;
      targetValue = allocateNewMemoryAndCopyArrayElements(context, sourceArray,
          simulationDirection);
    }
    else if (refTarget instanceof StructureRegion) {
      targetValue = allocateNewOrCopyStructRegionValue(context, (StructureRegion) refTarget,
          simulationDirection);
    }
    else {
      targetValue = allocateNewMemory(context, targetRegion, simulationDirection);
    }

    if (refTarget != null) {
      // Runs after the copy step, so the new region was built from the sub-regions held before
      // this reset.
      PathElementSimulator.assignUnknownValues(refTarget, context);
    }

    simulationDirection.executeNewValueAssignment(context, targetValue, targetRegion);
    context.getListener().regionAssignment(targetRegion, targetValue,
        RegionAssignmentInfo.getOrCreate(4L));
  }

  private Value allocateNewMemoryAndCopyArrayElements(ISimulationContext context,
      ArrayRegion sourceArray, SimulationDirection simulationDirection) {
    PathSimulationState simulationState = context.getSimulationState();
    IModelGeneralType typeOperand = sourceArray.getGeneralType().getBaseIModelGeneralType();
    // Collected before the new array is created so that only the source's current sub-regions are
    // considered.
    Map<Value, Region> elementsToCopy = getElementsToCopy(context, sourceArray);
    // The array has a single dimension whose length is the realloc size value.
    ArrayRegion arrayRegion =
        simulationState.createArrayRegion(context, typeOperand, true, new Value[]{_size});
    // The initialized state of the elements carries over from the source array.
    arrayRegion.setElementsInitialized(sourceArray.areElementsInitialized());
    Value refValue = simulationState.createReference(arrayRegion);
    // The same Region objects found in the source are registered under their index in the new
    // array.
    for (Map.Entry<Value, Region> entry : elementsToCopy.entrySet()) {
      context.getSimulationState().setArrayElementRegion(arrayRegion, entry.getKey(),
          entry.getValue());
    }
    return refValue;
  }

  private Value allocateNewMemory(ISimulationContext context, Region targetRegion,
      SimulationDirection simulationDirection) {
    PathSimulationState simulationState = context.getSimulationState();
    Value targetValue = simulationState.createUnknownValue();
    // Assigns the unknown value to the region passed in and also returns it to the caller.
    simulationDirection.executeNewValueAssignment(context, targetValue, targetRegion);
    return targetValue;
  }

  private Map<Value, Region> getElementsToCopy(ISimulationContext context, ArrayRegion sourceArray) {
    Map<Value, Region> elements = new HashMap<>();
    RefineableGeneralType refinableGenType = sourceArray.getGeneralType();
    IModelGeneralType initialType = refinableGenType.getInitialComponentType();
    // With no known component type nothing is copied, so the new array starts without element
    // sub-regions.
    if (initialType == null) {
      return Collections.emptyMap();
    }
    int elementSize = initialType.getSize();
    for (Map.Entry<Value, Region> entry : sourceArray.getSubRegionsEntrySet()) {
      Value index = entry.getKey();
      Region regionValue = entry.getValue();

      if (!isOutOfBounds(index, elementSize)) {
        elements.put(index, regionValue);
      }

    }
    return elements;
  }

  /**
   * Holds when the last unit of the element at this index would fall at or past the new size.
   */
  private boolean isOutOfBounds(Value index, int elementSize) {
    if (index instanceof IntegerConstant && _size instanceof IntegerConstant) {
      int intIndex = ((IntegerConstant) index).getValue().intValue();
      int intSize = ((IntegerConstant) _size).getValue().intValue();
      // Example: index 2 with elementSize 4 gives 11; size 12 keeps the element (11 < 12), size 10
      // drops it.
      int indexOfLastPosition = (intIndex + 1) * elementSize - 1;
      return indexOfLastPosition >= intSize;
    }
    // With a non-constant index or size the element counts as in bounds and is copied.
    return false;
  }

  private Value allocateNewOrCopyStructRegionValue(ISimulationContext context,
      StructureRegion sourceStruct, SimulationDirection simulationDirection) {
    PathSimulationState simulationState = context.getSimulationState();
    // A struct that no longer fits becomes an unknown value rather than a copied structure.
    if (isReallocSizeLessThanStructSize(sourceStruct)) {
      return allocateNewMemory(context, sourceStruct, simulationDirection);
    }
    StructureRegion newStructRegion =
        simulationState.createStructureRegion(sourceStruct.getGeneralType());
    // The value provider is taken from the source, while the listener is told of the allocation
    // with the unknown provider.
    newStructRegion.setValueProvider(sourceStruct.getValueProvider());
    context.getListener().structureAllocation(newStructRegion, UnknownValueProvider.getInstance());
    Value refValue = simulationState.createReference(newStructRegion);
    // Field entries are copied into a new set first, so the loop iterates over this copy rather
    // than the source's own entry set.
    Set<Map.Entry<IModelField, Region>> subRegionsEntrySet =
        new HashSet<Map.Entry<IModelField, Region>>(sourceStruct.getSubRegionsEntrySet());
    for (Map.Entry<IModelField, Region> entry : subRegionsEntrySet) {
      context.getSimulationState().setFieldRegion(newStructRegion, entry.getKey(), entry.getValue());
    }
    return refValue;
  }

  private boolean isReallocSizeLessThanStructSize(StructureRegion struct) {
    // Example: a struct of size 16 with a constant size of 8 gives true; a non-constant size gives
    // false, so the struct is copied.
    int structSize = struct.getGeneralType().getBaseIModelGeneralType().getSize();

    if (_size instanceof IntegerConstant) {
      int intSize = ((IntegerConstant) _size).getValue().intValue();
      return intSize < structSize;
    }
    return false;
  }
}
