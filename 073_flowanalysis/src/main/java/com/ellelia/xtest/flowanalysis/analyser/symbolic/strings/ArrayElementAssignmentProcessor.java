/*
 * Simulates writing one element of a string that an array region holds. processElementAssignment
 * takes an assigned region and finds every array-element binding for it. It passes each binding's
 * containing region, that region's current value and the index to process. process handles a
 * constant string by computing the new value at once. For an unknown string it stores a fresh
 * unknown in the region and reports a formula that ties the previous value to
 * ASSIGN_ELEMENT(fresh, index, element).
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.strings;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.CompoundRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.Formula;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NAryExpression;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ArrayElementBinding;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.NumericConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.StringOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

/**
 * Utility class to process string elements assignments.
 */
public final class ArrayElementAssignmentProcessor {

   private ArrayElementAssignmentProcessor() {}

   /**
    * Processes the element assignment.
    * @param context simulation context.
    * @param lhsRegion left-hand side of the assignment.
    * @param rhsValue right-hand side of the assignment.
    */
   public static void processElementAssignment(
      ISimulationContext context, Region lhsRegion, Value rhsValue) {
      SimulationState simulationState = context.getSimulationState();
      // An assigned region may be bound into several compound regions. Only ArrayElementBinding
      // entries are handled; other binding kinds are skipped.
      for(SubRegionBinding binding: simulationState.getSubRegionBindings(lhsRegion)) {
         if(binding instanceof ArrayElementBinding) {
            CompoundRegion<?> containingRegion = binding.getContainingRegion();
            Value compoundValue = simulationState.getValue(containingRegion);
            // A containing region that has no value yet in the state is left untouched.
            if(compoundValue != null) {
               process(containingRegion, compoundValue, ((ArrayElementBinding)binding).getIndex(), rhsValue, context);
            }
         }
      }
   }

   /**
    * Processes the element assignment.
    */
   public static void process(CompoundRegion<?> compoundRegion, Value compoundValue, Value indexValue,
      Value elementValue, ISimulationContext context) {
      SimulationState simulationState = context.getSimulationState();
      ISimulationListener listener = context.getListener();
      // For a constant string the result is computed directly, without recording any fact.
      if(compoundValue instanceof StringConstant) {
         Value newValue;
         // The value is computed only when both the element and the index are constants. Otherwise
         // the region is set to null. setElement may also return null. In every case the listener
         // is told of the assignment with that value.
         if(elementValue instanceof NumericConstant && indexValue instanceof IntegerConstant) {
            newValue = UStringsSimulation.setElement((StringConstant)compoundValue, (IntegerConstant)indexValue, (NumericConstant)elementValue);
         }
         else {
            newValue = null;
         }
         simulationState.setValue(compoundRegion, newValue);
         listener.regionAssignment(compoundRegion, newValue, RegionAssignmentInfo.getOrCreate(0L));
      }
      else {
         // Any value that is not a StringConstant is cast to UnknownValue, so a value of another
         // kind raises ClassCastException.
         UnknownValue result = (UnknownValue)compoundValue;
         // The fresh unknown replaces the region's value. The fact's left-hand side is the
         // previous unknown, and its first operand is this fresh unknown.
         Value operand = simulationState.createUnknownValue();
         simulationState.setValue(compoundRegion, operand);
         NAryExpression expression = new NAryExpression(StringOperator.ASSIGN_ELEMENT, operand, indexValue, elementValue);
         Formula elementAssignFormula = simulationState.createNAryExpressionFact(result, expression);
         // The listener gets the formula in this order: first preFormulaFactFound, then
         // formulaFactFound.
         listener.preFormulaFactFound(compoundRegion, elementAssignFormula);
         listener.formulaFactFound(compoundRegion, elementAssignFormula);
      }
   }

}
