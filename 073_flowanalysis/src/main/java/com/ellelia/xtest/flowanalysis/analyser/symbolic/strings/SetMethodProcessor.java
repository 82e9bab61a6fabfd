/*
 * Simulates buffer-setting calls whose result is a size bounded by a maximum size operand. A
 * constructor call simply yields the destination value. Otherwise the buffer's contents are reset
 * to unknown under a forward rule, and calls that may target a null, missing or constant buffer
 * get an unknown result. For calls that must end with a terminating zero, a zero element is placed
 * at an unknown index below the maximum and the buffer's LENGTH fact is bounded. Finally a fact
 * ties destination, result size, maximum and that zero together, and the result size is returned,
 * asserted to be at most the maximum.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.strings;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathElementSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.Formula;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NAryExpression;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NAryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.SimulationModelFunction;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.NewValueAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.models.IModelProcessor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.models.SimulationModelDescriptor;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.StringOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.utils.UTypes;
import com.ellelia.xtest.flowanalysis.util.URules;

import java.math.BigInteger;

public class SetMethodProcessor implements IModelProcessor {

  /**
   * The constructor is private, so the shared INSTANCE is the only object in use.
   */
  private SetMethodProcessor() {
  }

  @Override
  public IAssignmentSimulator process( SimulationModelDescriptor descriptor, ISimulationContext context) {
    PathSimulationState simulationState = context.getSimulationState();
    IMethodVariables variables = simulationState.getEnvironment().peekCallStackVariables();

    Value destination = descriptor.getOperandValue( SetFactValueReplacer.DESTINATION, variables, context);

    // For a constructor, the destination value itself is the assigned result, and no buffer, facts
    // or inequalities are touched.
    if(descriptor.isConstructor()){
      return new NewValueAssignmentSimulator(destination, RegionAssignmentInfo.getOrCreate( 4L));
    }
    Value resultSize = descriptor.getOperandValue( SetFactValueReplacer.SIZE_AFTER_SET, variables, context);
    Value inputSize = descriptor.getOperandValue( SetFactValueReplacer.MAXIMUM_SIZE, variables, context);

    ArrayRegion buffer = USimulationState.getArrayReferenceTarget( context, (ScalarRegion) descriptor.getOperandRegion( variables, SetFactValueReplacer.DESTINATION));
    // Under a forward rule, the buffer and every one of its sub-regions get unknown values, so no
    // earlier contents survive the call.
    if (URules.isForwardRule(context)) {
      PathElementSimulator.assignUnknownValues( buffer, context);

      // ensures that all substrings will be assigned
      for( Region subRegion: buffer.getSubRegions()) {
        PathElementSimulator.assignUnknownValues( subRegion, context);
      }
    }
    
    Value refferedValue = simulationState.getReference( buffer);

    // An unknown result is returned when the destination may represent null, when the buffer has
    // no reference, or when that reference is an integer constant.
    if( destination != null && destination.mayRepresentNull() || refferedValue == null || refferedValue instanceof IntegerConstant) {
      return new NewValueAssignmentSimulator( simulationState.createUnknownValue(), RegionAssignmentInfo.getOrCreate( 4L));
    }
    // A destination that is a string constant also gets only an unknown result.
    if( destination instanceof StringConstant) {
      return new NewValueAssignmentSimulator( simulationState.createUnknownValue(), RegionAssignmentInfo.getOrCreate( 4L));
    }

    Value zero = null;
    
    // strncpy, strlcpy, etc
    if( descriptor.shouldAddTrailingNullToResult()) {
      // last element == (destination, input_size - 1) should be ZERO_TERMINATED_VALUE = (destination, 0)
      Value indexValue = simulationState.createUnknownValue();

      // A new integer region holding 0 is installed as the buffer element at that unknown index,
      // and its value is kept in zero for the fact.
      ScalarRegion zeroRegion = simulationState.createScalarRegion( UTypes.getIntegerType( context.getLanguageDialect()));
      zero = IntegerConstant.get(UTypes.getIntegerType(context.getLanguageDialect()), BigInteger.ZERO);
      simulationState.setValue( zeroRegion, zero);
      simulationState.setArrayElementRegion( buffer, indexValue, zeroRegion);
      
      // These two assertions give 0 <= index < inputSize. With a maximum size of 10, the zero lies
      // somewhere in indexes 0 to 9.
      simulationState.getInequalitiesGraph().assertInequality( context, indexValue, inputSize, InequalityOperator.LESS_THAN);
      simulationState.getInequalitiesGraph().assertInequality( context, indexValue, IntegerConstant.get( UTypes.getIntegerType( context.getLanguageDialect()), BigInteger.ZERO), InequalityOperator.GREATER_THAN_OR_EQUAL);
      
      // The cast assumes the destination is an unknown value, which the string-constant check
      // above already excludes for constants.
      visitArithmeticalFacts( context, (UnknownValue) destination, buffer, inputSize);
    }
    // A missing size operand is replaced by a fresh unknown, so the fact and the inequality below
    // always have a size to refer to.
    if (resultSize == null){
      resultSize = simulationState.createUnknownValue();
    }
    NAryExpression multiExpression = 
      new NAryExpression( new SimulationModelFunction( descriptor), destination, resultSize, inputSize, zero); 
    // When no trailing zero was added, the fact's fourth operand is null.
    Formula fact = simulationState.createNAryExpressionFact( (UnknownValue) destination, multiExpression);
    ISimulationListener listener = context.getListener();
    listener.preFormulaFactFound( buffer, fact);
    listener.formulaFactFound( buffer, fact);

    // With a maximum size of 10, the result size is constrained to at most 10.
    simulationState.getInequalitiesGraph().assertInequality( context, resultSize, inputSize, InequalityOperator.LESS_THAN_OR_EQUAL);
    
    return new NewValueAssignmentSimulator(resultSize, RegionAssignmentInfo.getOrCreate( 4L));
  }

  /**
   * Used to handle strncpy-like functions
   * 
   * @param context simulation context
   * @param value destination string value
   * @param valueRegion region on which the facts are put in context.getListener
   * @param inputSize maximum size passed to the function
   */
  private void visitArithmeticalFacts( ISimulationContext context, UnknownValue value, Region valueRegion, Value inputSize) {
    // searching for LENGTH fact
    NAryExpressionFact expressionFact = null;
    // Among the value's facts, the last LENGTH fact whose first operand is this value is kept.
    for( IFact fact: context.getSimulationState().getFacts( value)) {
      if (fact instanceof NAryExpressionFact) {
        NAryExpressionFact naryFact = (NAryExpressionFact)fact;
        NAryExpression expression = naryFact.getExpression();
        if (expression.getFunction().getOperator().equals(StringOperator.LENGTH) && expression.getOperands()[0].equals(value)) {
          expressionFact = naryFact;
        }
      }
    }
    
    // if no LENGTH fact is found a new value is created and put into fact
    if (expressionFact == null){
      // Without an existing LENGTH fact, a fresh unknown length is created and published to the
      // listeners, so later steps can find it.
      UnknownValue unknownLength = context.getSimulationState().createUnknownValue();
      expressionFact = context.getSimulationState().createNAryExpressionFact(unknownLength, new NAryExpression(StringOperator.LENGTH, value));
      ISimulationListener listener = context.getListener();
      listener.preFormulaFactFound( valueRegion, expressionFact);
      listener.formulaFactFound( valueRegion, expressionFact);    
    }
    // the fact value represents buffer length - it should be smaller than inputSize
    // it also should be no smaller than 0
    // hmm, a smarter approach to handle if (buffer_length < size) might be needed
    Value factLValue = expressionFact.getLeftHandSide();
    // These give 0 <= length < inputSize. A maximum of 10 bounds the length to 0 through 9, which
    // leaves room for the trailing zero.
    context.getSimulationState().getInequalitiesGraph().assertInequality( context, factLValue, inputSize, InequalityOperator.LESS_THAN);
    context.getSimulationState().getInequalitiesGraph().assertInequality( context, factLValue, IntegerConstant.get( UTypes.getIntegerType( context.getLanguageDialect()), BigInteger.ZERO), InequalityOperator.GREATER_THAN_OR_EQUAL);

    // Both the string value and its length are notified, so facts that depend on either can react
    // to the new bounds.
    USimulationState.notifyInequalitiesGraphUpdated( value, context);
    USimulationState.notifyInequalitiesGraphUpdated( (UnknownValue) factLValue, context);      
  }

  /**
   * The shared instance, used because the constructor is private.
   */
  public static IModelProcessor INSTANCE = new SetMethodProcessor();
}
