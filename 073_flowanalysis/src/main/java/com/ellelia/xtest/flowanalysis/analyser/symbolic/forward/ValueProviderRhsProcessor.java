/*
 * Routes a right-hand side that provides its own value to a ValueProviderAssignmentSimulator. The
 * expression is used as it is, with no reading of the simulation state, and INSTANCE is the only
 * instance.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.forward;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ValueProviderAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;

public final class ValueProviderRhsProcessor implements IRhsProcessor {

  private ValueProviderRhsProcessor() {
    // hide constructor
  }

  @Override
  public IAssignmentSimulator process(
    final IExpression expression,
    final ISimulationContext context) {
    // The cast requires every expression routed here to implement IValueProvider.
    return new ValueProviderAssignmentSimulator((IValueProvider)expression);
  }

  public static final ValueProviderRhsProcessor INSTANCE = new ValueProviderRhsProcessor();
}
