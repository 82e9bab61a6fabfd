package com.ellelia.xtest.flowanalysis.rules.backward.array;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.graph.InequalitiesGraph;
import com.ellelia.xtest.flowanalysis.rules.matchers.IRegionMatcher;
import com.ellelia.xtest.flowanalysis.rules.util.IntegerInterval;

import java.math.BigInteger;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * Interval of integers whose bounds are constants or symbolic (unknown) values of the simulation.
 * <p>
 * Each bound stands for one quantity: the lowest, respectively the highest value of the interval.
 * A bound is known when the quantity is a constant; otherwise it may be an unknown value of the
 * simulation plus a constant offset, and it keeps the limits of the values it can take, as far as
 * the simulation tells them. Bounds only narrow: what the simulation of a path has told about a
 * value stays true for the whole path.
 */
public class UnknownValuesInterval implements IUnknownValuesInterval {

  private Bound _low;
  private Bound _high;

  /**
   * Creates an interval nothing is known of.
   */
  public UnknownValuesInterval() {
    _low = new Bound();
    _high = new Bound();
  }

  /**
   * Creates the interval of the integers of the given interval; its finite sides are known.
   */
  public UnknownValuesInterval( IntegerInterval interval ) {
    this();
    if( !interval.isLowInfinite() ) {
      _low.setConstant( interval.getLow() );
    }
    if( !interval.isHighInfinite() ) {
      _high.setConstant( interval.getHigh() );
    }
  }

  //////////////////////////////////////////////////////////////////////////// 
  // IUnknownValuesInterval

  @Override
  public IntegerInterval getPossibleInterval() {
    return IntegerInterval.create( _low.getLowestValue(), _high.getHighestValue() );
  }

  @Override
  public IUnknownValuesIntervalBound getLowBound() {
    return _low;
  }

  @Override
  public IUnknownValuesIntervalBound getHighBound() {
    return _high;
  }

  @Override
  public boolean isKnown() {
    return _low.isKnown() && _high.isKnown();
  }

  /**
   * Tells whether the other interval surely lies inside this one: each of its sides is inside this
   * interval by the possible values given for the other interval, or by the inequalities the
   * simulation knows between the unknown values of the bounds.
   */
  @Override
  public boolean contains( IUnknownValuesInterval otherInterval, IntegerInterval possibleValues,
                           ISimulationContext simCtx ) {
    if( possibleValues == null ) {
      // the other interval holds no possible value at all
      return true;
    }
    // Without a simulation context there is no graph, so only constants and limits can prove
    // containment.
    InequalitiesGraph graph = simCtx != null ? simCtx.getSimulationState().getInequalitiesGraph() : null;
    return containsLow( otherInterval.getLowBound(), possibleValues, graph )
           && containsHigh( otherInterval.getHighBound(), possibleValues, graph );
  }

  private boolean containsLow( IUnknownValuesIntervalBound otherLow, IntegerInterval possibleValues,
                               InequalitiesGraph graph ) {
    // The other low side is surely inside when its lowest possible value is at or above the
    // highest value this low bound may take. With this low bound limited to [2, 5], a possible low
    // of 5 is inside, but a possible low of 4 is not proven.
    BigInteger lowest = _low.getHighestValue();
    if( lowest != null && !possibleValues.isLowInfinite() && possibleValues.getLow().compareTo( lowest ) >= 0 ) {
      return true;
    }
    // When the possible values do not prove it, the inequalities must show that the other low
    // bound is never below this one. That needs both a Bound and a graph.
    return otherLow instanceof Bound && graph != null && ((Bound)otherLow).isNotBelow( _low, graph );
  }

  private boolean containsHigh( IUnknownValuesIntervalBound otherHigh, IntegerInterval possibleValues,
                                InequalitiesGraph graph ) {
    // Mirror of the low side: the possible high must be at or below the lowest value this high
    // bound may take.
    BigInteger highest = _high.getLowestValue();
    if( highest != null && !possibleValues.isHighInfinite() && possibleValues.getHigh().compareTo( highest ) <= 0 ) {
      return true;
    }
    // Here the order is reversed: this high bound must be not below the other high bound.
    return otherHigh instanceof Bound && graph != null && _high.isNotBelow( (Bound)otherHigh, graph );
  }

  //////////////////////////////////////////////////////////////////////////// 
  // Updates.

  /**
   * @return the interval as integers: all the values the interval may hold
   */
  public IntegerInterval asIntegerInterval() {
    return getPossibleInterval();
  }

  /**
   * The interval holds exactly the value.
   */
  public void setKnown( BigInteger value ) {
    _low.setConstant( value );
    _high.setConstant( value );
  }

  /**
   * The interval holds the value given by the simulation: a constant makes it known, an unknown
   * value becomes both bounds, limited by what the inequalities of the simulation state tell of
   * it.
   */
  public void setValue( Value value, AbstractSimulationState simulationState ) {
    if( value instanceof IntegerConstant ) {
      setKnown( ((IntegerConstant)value).getValue() );
    } else if( value instanceof UnknownValue ) {
      // The same unknown value with a zero offset serves as both bounds. A value that is neither a
      // constant nor an unknown value leaves the interval as it was.
      setLowValue( (UnknownValue)value, BigInteger.ZERO, simulationState );
      setHighValue( (UnknownValue)value, BigInteger.ZERO, simulationState );
    }
  }

  /**
   * The low bound is the value plus the offset.
   */
  public void setLowValue( Value value, BigInteger offset, AbstractSimulationState simulationState ) {
    _low.setValue( value, offset, simulationState );
  }

  /**
   * The high bound is the value plus the offset.
   */
  public void setHighValue( Value value, BigInteger offset, AbstractSimulationState simulationState ) {
    _high.setValue( value, offset, simulationState );
  }

  /**
   * All values of the interval are greater than or equal to the value (greater when exclusive).
   * 
   * @param bFixed <code>true</code> when the value is exactly the low bound
   */
  public void addLow( BigInteger value, boolean bFixed, boolean bExclusive ) {
    if( value == null ) {
      return;
    }
    // For integers, a value greater than 4 is at least 5, so an exclusive limit becomes an
    // inclusive one.
    BigInteger limit = bExclusive ? value.add( BigInteger.ONE ) : value;
    if( bFixed ) {
      _low.setConstant( limit );
    } else {
      _low.limitLow( limit );
    }
    // The high bound is at least the low bound, so it cannot be below the new limit either.
    _high.limitLow( limit );
  }

  /**
   * All values of the interval are lower than or equal to the value (lower when exclusive).
   * 
   * @param bFixed <code>true</code> when the value is exactly the high bound
   */
  public void addHigh( BigInteger value, boolean bFixed, boolean bExclusive ) {
    if( value == null ) {
      return;
    }
    // A value lower than 5 is at most 4.
    BigInteger limit = bExclusive ? value.subtract( BigInteger.ONE ) : value;
    if( bFixed ) {
      _high.setConstant( limit );
    } else {
      _high.limitHigh( limit );
    }
    // The low bound is at most the high bound, so it cannot exceed the new limit either.
    _low.limitHigh( limit );
  }

  @Override
  @SuppressWarnings( "rawtypes" )
  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    // The interval is registered before its bounds are cloned, so the map already holds it while
    // they are.
    UnknownValuesInterval clone = (UnknownValuesInterval)super.clone();
    clones.put( this, clone );
    // The bounds are narrowed in place, so a clone must own its own bounds and not share them with
    // this interval.
    clone._low = UDeepCloning.getClone( clones, _low );
    clone._high = UDeepCloning.getClone( clones, _high );
    return clone;
  }

  @Override
  public String toString() {
    return "[" + _low + ", " + _high + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  /**
   * One bound of the interval: a constant when known, otherwise an unknown value plus an offset
   * with the limits of its possible values.
   */
  public static final class Bound implements IUnknownValuesIntervalBound, IDeepCloneable {

    private BigInteger _constant = null;
    private Value _unknownValue = null;
    private BigInteger _offset = BigInteger.ZERO;
    private BigInteger _lowLimit = null;
    private BigInteger _highLimit = null;

    Bound() {
    }

    /**
     * The limits collapse onto the constant, so the lowest and highest values agree with it. The
     * unknown value and offset are dropped.
     */
    void setConstant( BigInteger value ) {
      _constant = value;
      _unknownValue = null;
      _offset = BigInteger.ZERO;
      _lowLimit = value;
      _highLimit = value;
    }

    void setValue( Value value, BigInteger offset, AbstractSimulationState simulationState ) {
      if( value instanceof IntegerConstant ) {
        setConstant( ((IntegerConstant)value).getValue().add( offset ) );
        return;
      }
      // A known bound is never replaced by an unknown value, while a new integer constant does
      // replace it. Values of any other kind are ignored.
      if( !( value instanceof UnknownValue ) || _constant != null ) {
        return;
      }
      _unknownValue = value;
      _offset = offset;
      // Only a full SimulationState has the inequalities graph. With any other state the bound
      // keeps the limits it already has.
      if( simulationState instanceof SimulationState ) {
        InequalitiesGraph graph = ((SimulationState)simulationState).getInequalitiesGraph();
        // The graph limits the unknown value u, while the bound is u plus the offset. If u is in
        // [0, 9] and the offset is -1, the bound is in [-1, 8].
        BigInteger low = graph.getHighestLowerBound( (UnknownValue)value );
        BigInteger high = graph.getLowestUpperBound( (UnknownValue)value );
        limitLow( low == null ? null : low.add( offset ) );
        limitHigh( high == null ? null : high.add( offset ) );
      }
    }

    void limitLow( BigInteger limit ) {
      // Limits only narrow. A null limit, or one below the current low limit, changes nothing.
      if( limit != null && ( _lowLimit == null || limit.compareTo( _lowLimit ) > 0 ) ) {
        _lowLimit = limit;
      }
      checkLimits();
    }

    void limitHigh( BigInteger limit ) {
      if( limit != null && ( _highLimit == null || limit.compareTo( _highLimit ) < 0 ) ) {
        _highLimit = limit;
      }
      checkLimits();
    }

    /**
     * Limits meeting in one value make the bound known.
     */
    private void checkLimits() {
      // Equal limits, for example 3 and 3, turn the bound into the constant 3. A null high limit
      // never equals a low limit.
      if( _constant == null && _lowLimit != null && _lowLimit.equals( _highLimit ) ) {
        setConstant( _lowLimit );
      }
    }

    /**
     * @return the lowest value the bound may have, <code>null</code> when unlimited
     */
    BigInteger getLowestValue() {
      return _constant != null ? _constant : _lowLimit;
    }

    /**
     * @return the highest value the bound may have, <code>null</code> when unlimited
     */
    BigInteger getHighestValue() {
      return _constant != null ? _constant : _highLimit;
    }

    /**
     * Tells whether this bound is surely greater than or equal to the other one, by the constants
     * or by the inequalities known between their unknown values.
     */
    boolean isNotBelow( Bound other, InequalitiesGraph graph ) {
      BigInteger lowest = getLowestValue();
      BigInteger otherHighest = other.getHighestValue();
      if( lowest != null && otherHighest != null && lowest.compareTo( otherHighest ) >= 0 ) {
        return true;
      }
      // The inequalities relate only unknown values, so a side without one can only be decided by
      // its constants and limits.
      if( _unknownValue == null || other._unknownValue == null ) {
        return false;
      }
      // this = u + a, other = v + b: u + a >= v + b holds when u >= v + (b - a); for integers
      // u >= v + 1 is u > v
      BigInteger difference = other._offset.subtract( _offset );
      // If b - a <= 0, then u >= v is enough. For example, a = 2 and b = 0 give u + 2 >= v + 2 > v
      // + 0.
      if( difference.signum() <= 0 ) {
        // Only a TRUE answer counts as proven.
        return Boolean.TRUE.equals( graph.checkInequality( InequalityOperator.GREATER_THAN_OR_EQUAL, _unknownValue,
                                                           other._unknownValue ) );
      }
      // For example, a = 0 and b = 1: u >= v + 1 holds exactly when u > v.
      if( difference.equals( BigInteger.ONE ) ) {
        return Boolean.TRUE.equals( graph.checkInequality( InequalityOperator.GREATER_THAN, _unknownValue,
                                                           other._unknownValue ) );
      }
      // A difference of 2 or more would need u >= v + 2, which neither operator expresses, so the
      // answer is not proven.
      return false;
    }

    @Override
    public BigInteger getConstant() {
      return _constant;
    }

    @Override
    public IntegerInterval getPossibleInterval( IRegionMatcher regionMatcher ) {
      return IntegerInterval.create( getLowestValue(), getHighestValue() );
    }

    @Override
    public boolean isKnown() {
      return _constant != null;
    }

    @Override
    public boolean isEmpty() {
      return _constant == null && _unknownValue == null && _lowLimit == null && _highLimit == null;
    }

    @Override
    public boolean isFixed() {
      return _constant != null;
    }

    @Override
    public Iterator<Value> getUnknownValuesIterator( AbstractSimulationState simulationState ) {
      if( _unknownValue == null ) {
        return Collections.<Value>emptyList().iterator();
      }
      return Collections.singletonList( _unknownValue ).iterator();
    }

    @Override
    @SuppressWarnings( "rawtypes" )
    public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
      Bound clone = (Bound)super.clone();
      clones.put( this, clone );
      // The BigInteger fields are immutable and stay shared. Only the unknown value goes through
      // the clone map.
      clone._unknownValue = UDeepCloning.tryClone( clones, _unknownValue );
      return clone;
    }

    @Override
    public String toString() {
      if( _constant != null ) {
        return _constant.toString();
      }
      String sValue = _unknownValue == null ? "?" //$NON-NLS-1$
        : _offset.signum() == 0 ? _unknownValue.toString() : _unknownValue + "+" + _offset; //$NON-NLS-1$
      return sValue + IntegerInterval.create( _lowLimit, _highLimit );
    }
  }
}
