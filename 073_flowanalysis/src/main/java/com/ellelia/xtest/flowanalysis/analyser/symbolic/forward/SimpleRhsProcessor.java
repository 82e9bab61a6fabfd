/*
 * Turns a simple right-hand side of a definition into an assignment simulator, through the single
 * shared INSTANCE. An UnknownTypedValue gets its own simulator; every other input is cast to
 * ISimpleExpression and handed to the shared simple-expression processing, so a non-simple
 * expression passed here fails with a ClassCastException.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.forward;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.UnknownValueAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownTypedValue;

/**
 * Processes {@link ISimpleExpression} arguments.
 */
public final class SimpleRhsProcessor implements IRhsProcessor {

	public static final SimpleRhsProcessor INSTANCE = new SimpleRhsProcessor();
	
	private SimpleRhsProcessor() {}
	
	@Override
	public IAssignmentSimulator process(IExpression rhs, ISimulationContext context) {
		if (rhs instanceof UnknownTypedValue) {
			return new UnknownValueAssignmentSimulator((UnknownTypedValue) rhs);
		}

		return USimulationState.processRhsSimpleExpression(context, (ISimpleExpression) rhs);
	}

}
