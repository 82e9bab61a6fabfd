/*
 * Opens and closes local-variable scopes on the method variables at the top of the simulated call
 * stack. startScope pushes a scope, and endScope pops the most recent one, checks that it is the
 * scope being closed, and frees its variables through the simulation context, so scope ends must
 * arrive in the reverse order of their starts.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.forward;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.MethodVariables;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ScopeVariables;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;

/**
 * Executes the scope boundary element in simulation context. 
 */
public final class ScopeBoundaryExecutor {
	
	private ScopeBoundaryExecutor() { }
	
	public static void startScope(PathSimulationState simulationState, VariableVisibilityScope scope) {
		MethodVariables methodVariables = (MethodVariables) simulationState.getEnvironment().peekCallStackVariables();
		methodVariables.addLocalsScope(scope);
	}

	public static void endScope(ISimulationContext simulationContext, VariableVisibilityScope scope) {
		PathSimulationState state = simulationContext.getSimulationState();
		MethodVariables methodVariables = (MethodVariables) state.getEnvironment().peekCallStackVariables();
		ScopeVariables variables = methodVariables.removeLastLocalsScope();
		
		// The popped scope must be the one this element closes; on a mismatch it throws, and the
		// variables of the popped scope are not freed.
		if (!scope.equals(variables.getScope())) {
			throw new IllegalStateException("Unexpected scope end element received");
		}

		variables.free(simulationContext);
	}
}
