package com.ellelia.xtest.flowanalysis.rules.backward.array;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.util.IntegerInterval;

import java.util.IdentityHashMap;

/**
 * Checker of an index coming from tainted data: any of its possible values may occur, so the index
 * is out of bounds as soon as some of its possible values (limited by the range of the index type)
 * lie outside the allowed indexes, on the sides the checker checks.
 */
public class TaintedIntervalOutOfBoundsChecker extends AbstractOutOfBoundsChecker {

  private IUnknownValuesInterval _interval;
  private SimulationBasedRuleEnforcer.RuleState _state;

  public TaintedIntervalOutOfBoundsChecker( IUnknownValuesInterval interval, IntegerInterval indexTypeInterval,
                                            SimulationBasedRuleEnforcer.RuleState state ) {
    // The index type range limits the possible indexes before they are compared with the allowed
    // ones.
    super( indexTypeInterval );
    _interval = interval;
    _state = state;
  }

  /**
   * @return the rule state the checker works for
   */
  protected final SimulationBasedRuleEnforcer.RuleState getState() {
    return _state;
  }

  /**
   * @return <code>true</code> when values above the allowed indexes are reported
   */
  protected boolean shouldCheckUpperBound() {
    // Subclasses override this to report only values below the allowed indexes.
    return true;
  }

  @Override
  protected IUnknownValuesInterval getInterval() {
    return _interval;
  }

  @Override
  protected IntegerInterval getPossibleIndexesInterval() {
    return getIntervalWithTypeRestriction( _interval.getPossibleInterval() );
  }

  @Override
  public IntegerInterval[] getOutOfBoundsIntervals( IntegerInterval allowedIndexes, AbstractSimulationState simulationState ) {
    IntegerInterval possibleIndexes = getPossibleIndexesInterval();
    // When there are no possible indexes or no allowed indexes, nothing can be reported.
    if( possibleIndexes == null || allowedIndexes == null ) {
      return EMPTY_OUT_OF_BOUNDS_INTERVALS;
    }
    // Slot 0 holds the part below the allowed indexes and slot 1 the part above, matching the
    // lower and upper checks that follow.
    IntegerInterval[] aResult = possibleIndexes.subtract( allowedIndexes );
    if( !shouldCheckLowerBound() ) {
      aResult[0] = null;
    }
    if( !shouldCheckUpperBound() ) {
      aResult[1] = null;
    }
    return aResult;
  }

  /**
   * The out of bounds parts of the possible indexes tell all: nothing more is checked.
   */
  @Override
  protected boolean isPossibleIndexesOutOfBounds( IntegerInterval interval, IntegerInterval possibleIndexes ) {
    // A tainted index can take any possible value, so the subtraction above is the whole answer.
    return false;
  }

  @Override
  @SuppressWarnings( "rawtypes" )
  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    // The clone is registered before its members are cloned, so a cycle leading back to this
    // checker resolves to the clone.
    TaintedIntervalOutOfBoundsChecker clone = (TaintedIntervalOutOfBoundsChecker)clone();
    clones.put( this, clone );
    clone._interval = UDeepCloning.getClone( clones, _interval );
    clone._state = UDeepCloning.getClone( clones, _state );
    return clone;
  }
}
