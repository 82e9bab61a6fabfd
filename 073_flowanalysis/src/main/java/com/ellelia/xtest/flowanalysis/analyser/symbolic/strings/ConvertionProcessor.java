/*
 * Models a call that converts between an integer and a string during symbolic simulation. process
 * reads the source operand and the destination reference. It assigns the destination value to the
 * call's returned region and then looks at the array the destination points to. A constant integer
 * source writes its string form into that array, and a constant string is parsed back into the
 * source region. Otherwise a formula fact ties the unknown string to the model function applied to
 * the source. Every path ends in createResult.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.strings;

import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.Formula;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NAryExpression;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.SimulationModelFunction;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.BackwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.NewValueAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.models.IModelProcessor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.models.SimulationModelDescriptor;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

/**
 * Simulates conversions between integers and strings.
 */
public class ConvertionProcessor implements IModelProcessor {


   public ConvertionProcessor() {}

   @Override
   public IAssignmentSimulator process(SimulationModelDescriptor descriptor, ISimulationContext context) {
      PathSimulationState simulationState = context.getSimulationState();
      IMethodVariables vars = simulationState.getEnvironment().peekCallStackVariables();
      // The operand positions come from ConvertionFactValueReplacer, so the descriptor and the
      // fact agree on which operand is the source.
      Region sourceRegion = descriptor.getOperandRegion(vars, ConvertionFactValueReplacer.SOURCE);
      Value source = USimulationState.getRegionValue(context, sourceRegion);

      // The destination operand is cast to ScalarRegion and then resolved to the ArrayRegion it
      // references. That array region is where the string value is read and written.
      ScalarRegion destinationRegion = (ScalarRegion)descriptor.getOperandRegion(vars, ConvertionFactValueReplacer.DESTINATION);
      Value destination = USimulationState.getRegionValue(context, destinationRegion);

      SimulationDirection direction = context.getDirection();
      // The destination value is assigned to the returned region before the string is examined, so
      // every branch below shares this step.
      direction.executeNewValueAssignment(context, destination, vars.getReturnedRegion());
      ArrayRegion stringRegion = USimulationState.getArrayReferenceTarget(context, destinationRegion);
      Value stringValue = UStringsSimulation.getStringValue(simulationState, stringRegion);

      IStringOperations stringMethods = FAExtensions.getStringOperations();
      // Integer-to-string case: a constant source, for example 42, is passed to convertToString,
      // and the resulting constant is assigned to the array region.
      if(source instanceof IntegerConstant) {
         Value constant = stringMethods.convertToString((IntegerConstant)source);
         direction.executeNewValueAssignment(context, constant, stringRegion);
         return createResult(simulationState, destination, stringRegion, direction);
      }

      // String-to-integer case: the parsed integer is assigned back to the source region. If the
      // text does not parse, the listener gets errorNumberFormat and the source gets a fresh
      // unknown instead.
      if(stringValue instanceof StringConstant) {
         Value convertion;
         try {
            convertion = stringMethods.convertToInteger((StringConstant)stringValue);
         }
         catch(NumberFormatException e) {
            context.getListener().errorNumberFormat();
            convertion = simulationState.createUnknownValue();
         }
         direction.executeNewValueAssignment(context, convertion, sourceRegion);
         return createResult(simulationState, destination, stringRegion, direction);
      }

      // Neither side is constant, so the fact records string = f(source), with f the model
      // function of this descriptor. stringValue is cast to UnknownValue, and a value of another
      // kind raises ClassCastException.
      NAryExpression naryExpression = new NAryExpression(new SimulationModelFunction(descriptor), source);
      Formula fact = simulationState.createNAryExpressionFact((UnknownValue)stringValue, naryExpression);
      ISimulationListener listener = context.getListener();
      listener.preFormulaFactFound(stringRegion, fact);
      listener.formulaFactFound(stringRegion, fact);
      return createResult(simulationState, destination, stringRegion, direction);
   }

   /**
    * Every path ends here. The direction is compared by identity with the backward singleton. In
    * backward simulation, the string region's value is then replaced by a fresh unknown. The
    * returned simulator assigns the destination value, with the assignment info passed unchanged.
    */
   private static IAssignmentSimulator createResult(AbstractSimulationState simulationState, Value destination, ArrayRegion stringRegion, SimulationDirection direction) {
      if(direction == BackwardSimulationDirection.INSTANCE) {
         simulationState.setValue(stringRegion, simulationState.createUnknownValue());
      }
      return new NewValueAssignmentSimulator(destination, RegionAssignmentInfo.getOrCreate(4L));
   }

   /**
    * The processor keeps no fields, so this one instance can serve every call.
    */
   public static final IModelProcessor INSTANCE = new ConvertionProcessor();

}
