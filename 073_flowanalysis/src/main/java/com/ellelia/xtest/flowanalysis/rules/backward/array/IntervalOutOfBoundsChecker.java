/*
 * Decides whether an index interval, whose ends are themselves ranges of unknown values, lies
 * outside given bounds, and computes the out-of-bounds parts. The lower end's largest possible
 * value and the upper end's smallest possible value span the values the index surely reaches. That
 * span minus the bounds is reported, clipped to the index type range by the inherited helper. When
 * the two ends' ranges cross, only a fixed end lying wholly outside the bounds gives a result.
 */
package com.ellelia.xtest.flowanalysis.rules.backward.array;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.rules.matchers.IRegionMatcher;
import com.ellelia.xtest.flowanalysis.rules.util.IntegerInterval;
import com.ellelia.xtest.flowanalysis.rules.util.UIntegerInterval;

import java.math.BigInteger;
import java.util.IdentityHashMap;

class IntervalOutOfBoundsChecker extends AbstractOutOfBoundsChecker {

  /**
   * Replaced by its own deep copy in deepClone, so clones never share it.
   */
  private IUnknownValuesInterval _interval;
  
  IntervalOutOfBoundsChecker(IUnknownValuesInterval interval,
                             IntegerInterval indexTypeInterval) {
    super(indexTypeInterval);
    _interval = interval;
  }

  @Override
  protected IntegerInterval getPossibleIndexesInterval() {
    return getIntervalWithTypeRestriction(_interval.getPossibleInterval());
  }

  @Override
  public IntegerInterval[] getOutOfBoundsIntervals(IntegerInterval bounds,
                                                   AbstractSimulationState simulationState) {
    IntegerInterval[] aResult = getOutOfBoundsIntervalWithoutRestrictions(bounds);
    aResult[0] = getIntervalWithTypeRestriction(aResult[0]);
    aResult[1] = getIntervalWithTypeRestriction(aResult[1]);
    return aResult;
  }
  
  private IntegerInterval[] getOutOfBoundsIntervalWithoutRestrictions(IntegerInterval bounds) {
    IUnknownValuesIntervalBound lowBound = _interval.getLowBound();
    IUnknownValuesIntervalBound highBound = _interval.getHighBound();
    IntegerInterval lowPossible = lowBound.getPossibleInterval(IRegionMatcher.TRUE_MATCHER);
    IntegerInterval highPossible = highBound.getPossibleInterval(IRegionMatcher.TRUE_MATCHER);

    BigInteger lowStrict = lowPossible.getHigh();  
    BigInteger highStrict = highPossible.getLow();

    // The ends cross here, so no common span is sure; a result comes only from a fixed end whose
    // whole possible range misses the bounds.
    if (lowStrict.compareTo(highStrict) > 0) {
      // Some of the bounds are not certain (lower or higher bound can have lower or higher value).
      // We should check either lower bounds or higher bounds.
      if ((!lowBound.isFixed()) && highBound.isFixed() && !highPossible.intersects(bounds)) {
        return
          bounds.union(UIntegerInterval.createIntervalForConstant(highStrict)).subtract(bounds);
      } if ((!highBound.isFixed()) && lowBound.isFixed() && !lowPossible.intersects(bounds)) {
        return
          bounds.union(UIntegerInterval.createIntervalForConstant(lowStrict)).subtract(bounds);
      } else {
        return EMPTY_OUT_OF_BOUNDS_INTERVALS;
      }
    }
    // Both ends must be fixed for the span to count as certain.
    if (!lowBound.isFixed() || !highBound.isFixed()) {
      return EMPTY_OUT_OF_BOUNDS_INTERVALS;
    }
    
    // Example: lowStrict 2, highStrict 12 and bounds [0,9] give [2,12]; subtracting the bounds
    // leaves 10 to 12.
    IntegerInterval result = IntegerInterval.create(lowStrict, highStrict);
    // An unbounded span yields no out-of-bounds intervals.
    if (!UIntegerInterval.isFinite(result)) {
      return EMPTY_OUT_OF_BOUNDS_INTERVALS;
    }
    return result.subtract(bounds);
  }
  
  @Override
  protected boolean isPossibleIndexesOutOfBounds(IntegerInterval bounds, IntegerInterval possibleValues) {
    // A null range is never out of bounds, and a range counts as out of bounds only when it misses
    // the bounds entirely.
    return possibleValues != null && !bounds.intersects(possibleValues);
  }

  @Override
  protected final IUnknownValuesInterval getInterval() {
    return _interval;
  }

  @Override
  public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
    IntervalOutOfBoundsChecker clone = (IntervalOutOfBoundsChecker)clone();
    // Registering the clone before the interval is copied lets cyclic references back to this
    // checker resolve to the clone.
    clones.put(this, clone);
    clone._interval = UDeepCloning.getClone(clones, _interval);
    return clone;
  }

}
