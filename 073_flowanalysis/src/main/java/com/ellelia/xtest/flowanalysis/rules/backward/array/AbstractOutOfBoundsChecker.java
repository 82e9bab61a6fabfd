/*
 * Decides whether an index interval can leave an array's bounds. isOutOfBounds first asks
 * isInsideBounds, and only when containment fails does checkOutOfBounds make the interval
 * concrete, get the parts lying outside from the subclass, and fall back to the subclass's
 * possible-index test.
 */
package com.ellelia.xtest.flowanalysis.rules.backward.array;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.rules.util.IntegerInterval;

public abstract class AbstractOutOfBoundsChecker implements IOutOfBoundsChecker, IDeepCloneable
{  
  protected final IntegerInterval _indexTypeInterval;
  
  protected AbstractOutOfBoundsChecker( IntegerInterval indexTypeInterval )
  {
    _indexTypeInterval = indexTypeInterval;
  }
  
  @Override
  public boolean isOutOfBounds( IUnknownValuesInterval bounds, ISimulationContext context )
  {
    // The containment test short-circuits, so the interval subtraction runs only for intervals not
    // proven inside.
    return !isInsideBounds( bounds, context ) && checkOutOfBounds( bounds, context.getSimulationState() );
  }
  
  protected boolean checkOutOfBounds( IUnknownValuesInterval bounds, AbstractSimulationState simulationState )
  {
    // The cast requires an UnknownValuesInterval; any other implementation fails here with a
    // ClassCastException.
    IntegerInterval asInterval = ((UnknownValuesInterval)bounds).asIntegerInterval();
    IntegerInterval[] aSubtractedIntervals = getOutOfBoundsIntervals( asInterval, simulationState );
    // Slot 0 is the part below the bounds and slot 1 the part above; the lower part counts only
    // while shouldCheckLowerBound returns true.
    return (aSubtractedIntervals[0] != null && shouldCheckLowerBound()) || aSubtractedIntervals[1] != null ||
         isPossibleIndexesOutOfBounds( asInterval, getPossibleIndexesInterval() );
  }

  @Override
  public boolean isInsideBounds( IUnknownValuesInterval bounds, ISimulationContext context )
  {
    IntegerInterval possibleValues = getPossibleIndexesInterval();
    return bounds.contains( getInterval(), possibleValues, context );
  }
  
  
  protected abstract IUnknownValuesInterval getInterval();
  
  protected abstract IntegerInterval getPossibleIndexesInterval();
  
  protected abstract boolean isPossibleIndexesOutOfBounds( IntegerInterval interval, IntegerInterval possibleIndexes );

  protected boolean shouldCheckLowerBound()
  {
    return true;
  }
  
  protected final IntegerInterval getIntervalWithTypeRestriction( IntegerInterval interval )
  {
    // A null interval passes through as null instead of being intersected.
    if( interval != null ) {
      return interval.intersectWith( _indexTypeInterval );
    }
    return null;
  }
  
  protected final IntegerInterval getIndexTypeInterval()
  {
    return _indexTypeInterval;
  }
  
}
