/*
 * Simulates a definition element, one defining expression assigned to one or more l-values, on the
 * symbolic state. The kind of the defining expression picks a right-hand-side processor, and the
 * simulator it builds is passed through the loop executor before use. Forward simulation writes
 * each target region directly and then resets the other members of any union that was written
 * through a field. Backward simulation copies each target into a temporary region, detaches the
 * old l-value from the state, simulates the assignment into the copy, and finally removes the
 * copy.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.forward;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.CompoundRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.StructureRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.BackwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.CastExpressionProcessor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ForwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.strings.ArrayElementAssignmentProcessor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.strings.UStringsSimulation;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.InstanceofOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UFlags;

public final class UDefinitionSimulator {

	private UDefinitionSimulator() {}
	
	/**
	 * The plain simulator is handed to the loop executor, and the simulator it returns is the one
	 * used by forward, backward and alias simulation alike.
	 */
	private static IAssignmentSimulator getAssignmentSimulator(ISimulationContext simulationContext, IExpression definingExpression) {
		IRhsProcessor rhsProcessor = getRhsProcessor(definingExpression);
		IAssignmentSimulator nonLoopSimulator = rhsProcessor.process(definingExpression, simulationContext);
		return simulationContext.getLoopExecutor().getLoopSimulator(simulationContext, definingExpression, nonLoopSimulator);
	}

	public static void simulateForward(IDefinition definition, ISimulationContext context) {
		ILValue[] definedVariables = definition.getDefinedVariables();
		IExpression definingExpression = definition.getDefiningExpression();

		// The simulator is built once and reused, so every defined variable receives the same
		// right-hand side.
		IAssignmentSimulator assignSimulator = getAssignmentSimulator(context, definingExpression);

		for (ILValue definedVariable : definedVariables) {
			Region region = USimulationState.getRegion(context, definedVariable);

			assignSimulator.simulate(context, region, ForwardSimulationDirection.INSTANCE);
			
			// Union siblings are reset after the write, so the written field keeps its new value.
			if (definedVariable instanceof FieldAccess) {
				FieldAccess fieldAccess = (FieldAccess) definedVariable;					
				simulateUnion(context, fieldAccess);
			}
		}
	}
	
	/**
	 * Union members share storage, so every sibling region of the written field gets a fresh
	 * unknown value, and a structure sibling first loses its sub-regions. The walk then climbs
	 * through enclosing field accesses, so for a.b.c both the union holding c and the union
	 * holding b are handled. A level whose parent has no simple type or no structure region is
	 * skipped, but the climb still continues.
	 */
	private static void simulateUnion(ISimulationContext simulationContext, FieldAccess fieldAccess) {
		ILValue parentValue = fieldAccess.getParent();
		IModelType parentSimpleType = parentValue.getType().getSimpleType();

		if (parentSimpleType != null) {
			if (UFlags.isUnion(parentSimpleType.getFlags())) {
				Region parentRegion = USimulationState.getRegion(simulationContext, parentValue);
				if (parentRegion instanceof StructureRegion) {
					Region fieldRegion = USimulationState.getRegion(simulationContext, fieldAccess);					
					// The sub-regions are copied before the loop, so state changes made inside it
					// do not alter the list being walked.
					java.util.List<Region> subRegions = new java.util.ArrayList<Region>(((StructureRegion) parentRegion).getSubRegions());				

					for (Region subRegion : subRegions) {
						if (!subRegion.equals(fieldRegion)) {
							if (subRegion instanceof StructureRegion) {
								simulationContext.getSimulationState().removeAllSubRegions((CompoundRegion) subRegion);
							}
							UnknownValue unknownValue = simulationContext.getSimulationState().createUnknownValue();
							simulationContext.getSimulationState().setValue(subRegion, unknownValue);
						}
					}
				}
			}
		}
		
		// The recursion runs even when this parent is not a union, so a union further out is still
		// reached.
		if (parentValue instanceof FieldAccess) {							
			simulateUnion(simulationContext, (FieldAccess) parentValue);
		}
	}

	/**
	 * Simulate definition element backward to incorporate aliases
	 * to data structure elements into simulation for interprocedural
	 * analysis.
	 * 
	 * @param simulationContext	current simulation context.
	 * @param lvalues			left side of the definition
	 * @param definition		the definition
	 */
	public static void simulateAliasAssignment(ISimulationContext simulationContext, ILValue[] lvalues, IDefinition definition) {
		// The listener is told that detached simulation has started, and the finally block sends
		// the matching end notice even if simulation throws.
		simulationContext.getListener().preDetachedSimulation();
		try {
			IExpression definingExpression = definition.getDefiningExpression();
	
			IAssignmentSimulator assignSimulator = getAssignmentSimulator(simulationContext, definingExpression);
			AbstractSimulationState simulationState = simulationContext.getSimulationState();
			
			for (int i = 0; i < lvalues.length; i++) {
				Region target = USimulationState.getRegion(simulationContext, lvalues[i]);
	
				Value targetRegionValue = simulationState.getValue(target);
				// A target with no value yet gets a fresh unknown value first, so the backward
				// simulator always has a value in the target to work from.
				if(targetRegionValue == null) {
					targetRegionValue = simulationState.createUnknownValue();
					simulationState.setValue(target, targetRegionValue);
				}
				
				assignSimulator.simulate(simulationContext, target, BackwardSimulationDirection.INSTANCE);
			}
		} finally {
			simulationContext.getListener().postDetachedSimulation();
		}
	}

	/**
	 * Simulate definition element backward
	 * 
	 * @param definition		the definition
	 * @param simulationContext	current simulation context.
	 */
	public static void simulateBackward(IDefinition definition, ISimulationContext simulationContext) {
		IExpression definingExpression = definition.getDefiningExpression();
		PathSimulationState simulationState = simulationContext.getSimulationState();
		ILValue[] lvalues = definition.getDefinedVariables();
		
		for (int i = 0; i < lvalues.length; i++) {
			ILValue lvalue = lvalues[i];
			
			Region lhsRegion = USimulationState.getRegion(simulationContext, lvalue);
			
			Region actualLhsRegion = lhsRegion;
			// The assignment is simulated into a similar temporary region, while actualLhsRegion
			// keeps the real target; the temporary copy receives the current value before the real
			// l-value is detached.
			lhsRegion = actualLhsRegion.createSimilarRegion(simulationState);
			
			UStringsSimulation.synchronizeElementValue(simulationState, actualLhsRegion);
			USimulationState.copyValue(simulationContext, lhsRegion, actualLhsRegion, BackwardSimulationDirection.INSTANCE);
			
			// The old l-value is detached only after its value was copied, so the temporary region
			// still carries that value into the backward assignment.
			processedDefinitionLhs(simulationContext, lvalue, actualLhsRegion);						
			
			IAssignmentSimulator assignSimulator = getAssignmentSimulator(simulationContext, definingExpression);
			assignSimulator.simulate(simulationContext, lhsRegion, BackwardSimulationDirection.INSTANCE);
			
			// The value produced in the temporary region is passed to array element processing for
			// the real region, and only then is the temporary region removed.
			ArrayElementAssignmentProcessor.processElementAssignment(simulationContext, actualLhsRegion, simulationState.getValue(lhsRegion));
			SimulationState.removeRegion(lhsRegion, simulationContext);
		}
	}
	
	/**
	 * Detaches a defined l-value from the state: a simple variable is removed from the
	 * environment, a field is removed as a sub-region of its container, and any other l-value has
	 * its value cleared and its compound sub-regions dropped. Whichever branch runs, the region
	 * itself is then removed.
	 */
	public static void processedDefinitionLhs(ISimulationContext simulationContext, ILValue lhs, Region lhsRegion) {
		PathSimulationState simulationState = simulationContext.getSimulationState();
		
		if (lhs instanceof ISimpleLValue) {
			simulationState.getEnvironment().removeVariable((ISimpleLValue) lhs);
		} else if (lhs instanceof FieldAccess) {
			ILValue fieldParent = ((FieldAccess) lhs).getParent();
			Region fieldParentReg = USimulationStateReading.getRegion(simulationState, fieldParent);
	
			Region fieldContainer = fieldParentReg;
			// A scalar parent holds a reference, so the field lives in the region that reference
			// points to.
			if (fieldParentReg instanceof ScalarRegion) {
				fieldContainer = USimulationStateReading.getReferenceTarget(simulationState, fieldParentReg);
			}
			
			if (fieldContainer instanceof CompoundRegion) {
				simulationState.removeSubRegion((CompoundRegion) fieldContainer, lhsRegion);
			}			
		} else {
			simulationState.setValue(lhsRegion, null, simulationContext);
	
			if (lhsRegion instanceof CompoundRegion) {
				simulationState.removeAllSubRegions((CompoundRegion) lhsRegion);
			}
		}
		
		SimulationState.removeRegion(lhsRegion, simulationContext);
	}
	
	/**
	 * The checks run in order and the first match wins, so an expression of more than one listed
	 * kind goes to the earlier processor; anything unmatched gets the dummy processor.
	 */
	private static IRhsProcessor getRhsProcessor(IExpression expression) {
		IRhsProcessor processor;

		if (expression instanceof ISimpleExpression) {
			processor = SimpleRhsProcessor.INSTANCE;
		} else if (expression instanceof UnaryOperatorExpression) {
			processor = UnaryExpressionProcessor.INSTANCE;
		} else if (expression instanceof BinaryOperatorExpression) {
			processor = BinaryExpressionProcessor.INSTANCE;
		} else if (expression instanceof InstanceofOperatorExpression) {
			processor = InstanceofExpressionProcessor.INSTANCE;
		} else if (expression instanceof CastOperatorExpression) {
			processor = CastExpressionProcessor.INSTANCE;
		} else if (expression instanceof AllocationExpression) {
			processor = AllocationProcessor.INSTANCE;
		} else if (expression instanceof IValueProvider) {
			processor = ValueProviderRhsProcessor.INSTANCE;
		} else {
			processor = DummyDefinitionExpressionProcessor.INSTANCE;
		}

		return processor;
	}
}
