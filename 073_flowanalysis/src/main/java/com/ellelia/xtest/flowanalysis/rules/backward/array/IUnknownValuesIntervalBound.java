/*
 * One bound of such an interval: a constant part plus unknown values walked against a simulation
 * state, flags for known, empty and fixed, and a possible range found through a region matcher.
 */
package com.ellelia.xtest.flowanalysis.rules.backward.array;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.rules.matchers.IRegionMatcher;
import com.ellelia.xtest.flowanalysis.rules.util.IntegerInterval;

import java.math.BigInteger;
import java.util.Iterator;

public interface IUnknownValuesIntervalBound
{
  public BigInteger getConstant();
  
  public IntegerInterval getPossibleInterval( IRegionMatcher regionMatcher );
  
  public boolean isKnown();
  
  public boolean isEmpty();
  
  public boolean isFixed();
  
  public Iterator<Value> getUnknownValuesIterator( AbstractSimulationState simulationState );
}
