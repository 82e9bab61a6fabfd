/*
 * Remembers where a region sits so it can be looked up again in a later simulation state. The
 * position is either the region's index among the actual parameter regions of the top call-stack
 * frame, or its index among the l-values visited in a control flow element. getRegion re-reads
 * that same slot from whatever state it is given. For example, a region equal to the second actual
 * parameter is stored as call-stack index 1.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Environment;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.UValue;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.common.MutableInteger;

import java.io.Serializable;

public class RegionProvider implements Serializable {

  /**
   * The call stack is checked first, and the accessed values are scanned only when that lookup
   * fails. After construction exactly one index is non-negative, because a failed accessed-values
   * lookup throws.
   */
  public RegionProvider(SimulationBasedRuleEnforcer.RuleState ruleState, IPathElement element, Region region) {
    _cfe = element.getCfgElement();
    _indexInCallStack = getFirstRegionIndexInCallStack(ruleState.getSimulationState(), region);
    _indexInAccessedValues =
        (_indexInCallStack == -1)
            ? getFirstRegionIndexInAccessedValues(_cfe, ruleState.getSimulationState(), region)
            : -1;
  }

  /**
   * The given state's top frame, or the same control flow element's l-values, must line up with
   * the state used in the constructor.
   */
  public Region getRegion(SimulationBasedRuleEnforcer.RuleState ruleState) {
    Region region;
    if (_indexInCallStack != -1) {
      region = getRegionIndexInCallStackByIndex(ruleState.getSimulationState(), _indexInCallStack);
    } else {
      region =
          getRegionByIndexInAccessedValues(_cfe, ruleState.getSimulationState(), _indexInAccessedValues);
    }
    return region;
  }

  private static int getFirstRegionIndexInCallStack(
      PathSimulationState simulationState, Region region) {
    Environment environment = simulationState.getEnvironment();
    // An empty call stack yields -1 without peeking.
    if (environment.getCallsStackVariables().size() > 0) {
      IMethodVariables methodVariables = environment.peekCallStackVariables();
      Region[] actualStackRegions = methodVariables.getActualParameterRegions();
      // The first equal parameter wins, so a region passed twice is recorded at its lower index.
      for (int i = 0; i < actualStackRegions.length; i++) {
        if (region.equals(actualStackRegions[i])) {
          return i;
        }
      }
    }
    return -1;
  }

  private static Region getRegionIndexInCallStackByIndex(
      PathSimulationState simulationState, int indexInCallStack) {
    Region region = null;
    if (indexInCallStack != -1) {
      Environment environment = simulationState.getEnvironment();
      IMethodVariables methodVariables = environment.peekCallStackVariables();
      Region[] actualStackRegions = methodVariables.getActualParameterRegions();
      region = actualStackRegions[indexInCallStack];
    }
    return region;
  }

  private static int getFirstRegionIndexInAccessedValues(
      final IControlFlowElement cfe,
      final AbstractSimulationState simulationState,
      final Region region) {
    final MutableInteger result = new MutableInteger(-1);
    // The index is the visiting order of the l-values. getRegionByIndexInAccessedValues relies on
    // the same order to map it back.
    UValue.visitAllLValues(
        cfe,
        new ILValueVisitor() {
          int i = 0;

          public void visit(ILValue visitedValue) {
            // Once a match is recorded, later l-values are ignored, so the first occurrence is
            // kept.
            if (result.getValue() != -1) {
              return;
            }
            Region visitedRegion = USimulationStateReading.getRegion(simulationState, visitedValue);
            if (region.equals(visitedRegion)) {
              result.setValue(i);
            }
            i++;
          }
        });
    int resultValue = result.getValue();
    if (resultValue == -1) {
      throw new IllegalStateException("Can't find region in CFE " + cfe);
    }
    return resultValue;
  }

  private static Region getRegionByIndexInAccessedValues(
      final IControlFlowElement cfe,
      final AbstractSimulationState simulationState,
      final int index) {
    final Region[] result = new Region[1];
    UValue.visitAllLValues(
        cfe,
        new ILValueVisitor() {
          int i = 0;

          public void visit(ILValue visitedValue) {
            // An index of -1, or one past the last l-value, leaves the result null.
            if (i == index) {
              result[0] = USimulationStateReading.getRegion(simulationState, visitedValue);
            }
            i++;
          }
        });
    return result[0];
  }

  private static final long serialVersionUID = 1L;

  private IControlFlowElement _cfe;
  /**
   * -1 means the region was not found among the top frame's actual parameters.
   */
  private int _indexInCallStack;
  /**
   * -1 whenever the call-stack index is used.
   */
  private int _indexInAccessedValues;
}
