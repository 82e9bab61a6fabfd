/*
 * Limits loop simulation by the size of a loop's body on the path rather than by an iteration
 * count. preSimulate, run for each simulated element, measures how many path elements lie past the
 * loop's recorded beginning; when that exceeds the configured limit the loop is marked, and at the
 * first element of the next iteration that iteration's number is recorded as the nth one, which
 * compareToNthIteration then reports against. Both collections hold per-loop state on the single
 * shared INSTANCE and are cleared for a loop whenever its size falls back within the limit.
 */
package com.ellelia.xtest.flowanalysis.analyser.loops;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ElementsLimitsLoopSimulationExecutor extends NewLoopSimulationExecutor {

  public static final ElementsLimitsLoopSimulationExecutor INSTANCE = new ElementsLimitsLoopSimulationExecutor();

  /** Elements count of the loops body to be saturated */
  private static final int ELEMENTS_LIMIT = FAGlobalProperties.INSTANCE.getSimpleLoopsElementLimits();

  /** Stores first iteration number that exceeds the limit */
  private Map<LoopDescriptor, Integer> _loopDescToNthIteration = new HashMap<LoopDescriptor, Integer>();

  /** Stores <code>LoopDescriptors</code> of loops whose next iteration exceeds the limit */
  private Set<LoopDescriptor> _loopDescOfNextIterationIsNth = new HashSet<LoopDescriptor>();

  private ElementsLimitsLoopSimulationExecutor() {
  }

  @Override
  protected int compareToNthIteration(int comingLoopIteration, LoopDescriptor ldesc) {
    Integer nthIteration = _loopDescToNthIteration.get(ldesc);

    //if loops nth iteration not set so it means elements size didn't exceed ELEMENTS_LIMIT 
    if (nthIteration == null) {
      return -1;
    }
    // Negative, zero or positive as the coming iteration is before, equal to or after the recorded
    // one.
    return Integer.compare(comingLoopIteration, nthIteration);
  }

  @Override
  public void preSimulate(ISimulationContext simulationContext) {
    IControlFlowElement current = simulationContext.getCurrentElement().getPathElement().getCfgElement();

    LoopDescriptor ldesc = current.getLoopDescriptor();

    if (ldesc == null) {
      return;
    }

    if (isLoopElementsInLimits(simulationContext, ldesc)) {
      clearMaps(ldesc);
    } else if (!isNthIterationSet(ldesc)) {
      setNextItartionNth(ldesc);
    }

    // Recording happens at an iteration's first element, so the stored number is the iteration
    // about to start, not the one that overflowed.
    if (isFirstElementOfLoopIteration(simulationContext, ldesc) && isNextIterationNth(ldesc)) {
      setNthIteration(simulationContext, ldesc);
    }

    super.preSimulate(simulationContext);
  }

  private boolean isNthIterationSet(LoopDescriptor ldesc) {
    return _loopDescToNthIteration.containsKey(ldesc);
  }

  private boolean isLoopElementsInLimits(ISimulationContext simulationContext, LoopDescriptor ldesc) {
    Pair<Integer, IPathElement> beginningInfo = simulationContext.getLoopBeginigInfo(ldesc);

    // Without beginning info the loop counts as within limits, which clears its state in
    // preSimulate.
    if (beginningInfo == null) {
      return true;
    }

    // Size is the number of path elements past the beginning index: a path size of 57 with a
    // beginning at 40 gives 17, over a limit of 15.
    int loopSize = simulationContext.getFlowPathSize() - beginningInfo.getFirst();

    return loopSize <= ELEMENTS_LIMIT;
  }

  private void setNextItartionNth(LoopDescriptor ldesc) {
    _loopDescOfNextIterationIsNth.add(ldesc);
  }

  private boolean isFirstElementOfLoopIteration(ISimulationContext simulationContext, LoopDescriptor ldesc) {
    Pair<Integer, IPathElement> beginningInfo = simulationContext.getLoopBeginigInfo(ldesc);

    if (beginningInfo == null) {
      return false;
    }

    IPathElement current = simulationContext.getCurrentElement().getPathElement();

    return beginningInfo.getSecond().equals(current);
  }

  private boolean isNextIterationNth(LoopDescriptor ldesc) {
    return _loopDescOfNextIterationIsNth.contains(ldesc);
  }

  private void setNthIteration(ISimulationContext simulationContext, LoopDescriptor ldesc) {
    int comingLoopIteration = getLoopIterationWhichIsAboutToStart(simulationContext, ldesc);
    _loopDescToNthIteration.put(ldesc, comingLoopIteration);
    _loopDescOfNextIterationIsNth.remove(ldesc);
  }

  private void clearMaps(LoopDescriptor ldesc) {
    _loopDescToNthIteration.remove(ldesc);
    _loopDescOfNextIterationIsNth.remove(ldesc);
  }
}
