/*
 * Interval whose low and high bounds may be unknown symbolic values, with a concrete range of
 * possible values and a context-aware containment test used by the bounds checkers.
 */
package com.ellelia.xtest.flowanalysis.rules.backward.array;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.rules.util.IntegerInterval;

public interface IUnknownValuesInterval extends IDeepCloneable
{
  public IntegerInterval getPossibleInterval();
  
  public IUnknownValuesIntervalBound getLowBound();

  public IUnknownValuesIntervalBound getHighBound();

  public boolean isKnown();

  public boolean contains( IUnknownValuesInterval otherInterval,
                           IntegerInterval possibleValues, ISimulationContext simCtx );
}
