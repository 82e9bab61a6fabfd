/*
 * Contract for testing whether an index interval lies inside array bounds or may leave them, and
 * for splitting an interval into its parts outside the bounds.
 */
package com.ellelia.xtest.flowanalysis.rules.backward.array;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.rules.util.IntegerInterval;

public interface IOutOfBoundsChecker
{
  /**
   * Slot 0 is the part below, slot 1 the part above; both null means nothing lies outside.
   */
  public static final IntegerInterval[] EMPTY_OUT_OF_BOUNDS_INTERVALS = new IntegerInterval[] { null, null };
  
  boolean isOutOfBounds( IUnknownValuesInterval interval, ISimulationContext simCtx );
  
  boolean isInsideBounds( IUnknownValuesInterval interval, ISimulationContext simCtx );
  
  IntegerInterval[] getOutOfBoundsIntervals( IntegerInterval subtractedInterval, 
                                             AbstractSimulationState simulationState );
}
