/*
 * Maps a right-hand-side expression, with the simulation context, to the IAssignmentSimulator that
 * simulates it.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.forward;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;

public interface IRhsProcessor {

  IAssignmentSimulator process( IExpression rhsExpression, ISimulationContext context );

}
