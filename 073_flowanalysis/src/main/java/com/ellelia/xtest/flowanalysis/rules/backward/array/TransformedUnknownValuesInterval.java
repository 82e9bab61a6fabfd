package com.ellelia.xtest.flowanalysis.rules.backward.array;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.rules.matchers.IRegionMatcher;
import com.ellelia.xtest.flowanalysis.rules.util.IntegerInterval;

import java.math.BigInteger;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * View of an interval counted in other units: each value <code>x</code> of the original interval,
 * a number of elements of <code>elementSize</code> bytes, becomes the number of elements of
 * <code>unitSize</code> bytes it covers, moved by the shift:
 * <code>ceil( x * elementSize / unitSize ) + shift</code>. For example a count of 3 elements of 4
 * bytes covers 12 elements of 1 byte; with a shift of -1 the last element touched is 11.
 */
public class TransformedUnknownValuesInterval implements IUnknownValuesInterval {

  private IUnknownValuesInterval _interval;
  private final BigInteger _unitSize;
  private final BigInteger _elementSize;
  private final BigInteger _shift;

  /**
   * @param interval the interval in elements of <code>elementSize</code>
   * @param unitSize size of the units the interval is transformed to
   * @param elementSize size of the elements the interval counts
   * @param shift added to every transformed value
   */
  public TransformedUnknownValuesInterval( IUnknownValuesInterval interval, BigInteger unitSize,
                                           BigInteger elementSize, BigInteger shift ) {
    _interval = interval;
    // Null or non-positive sizes fall back to 1, which keeps the division in transform defined; a
    // null shift means 0.
    _unitSize = unitSize == null || unitSize.signum() <= 0 ? BigInteger.ONE : unitSize;
    _elementSize = elementSize == null || elementSize.signum() <= 0 ? BigInteger.ONE : elementSize;
    _shift = shift == null ? BigInteger.ZERO : shift;
  }

  /**
   * @return the transformed value; infinite values stay infinite, <code>null</code> stays
   *         <code>null</code>
   */
  BigInteger transform( BigInteger value ) {
    // The infinity sentinels must pass through unchanged. Multiplying one would turn it into an
    // ordinary finite number.
    if( value == null || value.equals( IntegerInterval.NEGATIVE_INFINITY )
        || value.equals( IntegerInterval.POSITIVE_INFINITY ) ) {
      return value;
    }
    // The sizes are always positive here. For example, x = 3 with element size 2 and unit size 4
    // gives 6 / 4 = 1 remainder 2, which rounds up to 2.
    BigInteger[] quotientAndRemainder = value.multiply( _elementSize ).divideAndRemainder( _unitSize );
    BigInteger result = quotientAndRemainder[0];
    // A negative product leaves a negative remainder, and truncating toward zero is already the
    // ceiling. For example, -12 / 8 gives -1 = ceil( -1.5 ).
    if( quotientAndRemainder[1].signum() > 0 ) {
      // ceiling: a partly covered unit is touched as well
      result = result.add( BigInteger.ONE );
    }
    return result.add( _shift );
  }

  IntegerInterval transform( IntegerInterval interval ) {
    if( interval == null ) {
      return null;
    }
    // With positive sizes the transform never decreases a value, so low <= high still holds after
    // both ends are transformed.
    return IntegerInterval.create( transform( interval.getLow() ), transform( interval.getHigh() ) );
  }

  @Override
  public IntegerInterval getPossibleInterval() {
    return transform( _interval.getPossibleInterval() );
  }

  @Override
  public IUnknownValuesIntervalBound getLowBound() {
    // A new wrapper is made on every call, and it uses this object's sizes and shift.
    return new TransformedBound( _interval.getLowBound() );
  }

  @Override
  public IUnknownValuesIntervalBound getHighBound() {
    return new TransformedBound( _interval.getHighBound() );
  }

  @Override
  public boolean isKnown() {
    return _interval.isKnown();
  }

  /**
   * A transformed interval holds the other one when its possible values surely lie inside the
   * transformed values.
   */
  @Override
  public boolean contains( IUnknownValuesInterval otherInterval, IntegerInterval possibleValues,
                           ISimulationContext simCtx ) {
    // A null set of possible values counts as contained.
    if( possibleValues == null ) {
      return true;
    }
    IntegerInterval possible = getPossibleInterval();
    // If the transformed interval is unknown, containment is not claimed.
    return possible != null && possible.contains( possibleValues );
  }

  @Override
  @SuppressWarnings( "rawtypes" )
  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    // The shallow copy shares the BigInteger sizes and shift, which cannot change. Only the
    // wrapped interval gets a clone of its own.
    TransformedUnknownValuesInterval clone = (TransformedUnknownValuesInterval)super.clone();
    clones.put( this, clone );
    clone._interval = UDeepCloning.getClone( clones, _interval );
    return clone;
  }

  @Override
  public String toString() {
    return getPossibleInterval().toString();
  }

  /**
   * Bound of the original interval seen in the transformed units.
   */
  private final class TransformedBound implements IUnknownValuesIntervalBound {

    private final IUnknownValuesIntervalBound _bound;

    TransformedBound( IUnknownValuesIntervalBound bound ) {
      _bound = bound;
    }

    @Override
    public BigInteger getConstant() {
      // Only numeric values are converted to the new units.
      return transform( _bound.getConstant() );
    }

    @Override
    public IntegerInterval getPossibleInterval( IRegionMatcher regionMatcher ) {
      return transform( _bound.getPossibleInterval( regionMatcher ) );
    }

    @Override
    public boolean isKnown() {
      // Known, empty and fixed do not depend on units, so they come straight from the original
      // bound.
      return _bound.isKnown();
    }

    @Override
    public boolean isEmpty() {
      return _bound.isEmpty();
    }

    @Override
    public boolean isFixed() {
      return _bound.isFixed();
    }

    @Override
    public Iterator<Value> getUnknownValuesIterator( AbstractSimulationState simulationState ) {
      // The unknown values are returned as they are, in the original element units.
      return _bound.getUnknownValuesIterator( simulationState );
    }
  }
}
