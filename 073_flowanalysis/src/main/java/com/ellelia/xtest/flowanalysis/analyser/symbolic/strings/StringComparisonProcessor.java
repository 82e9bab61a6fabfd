/*
 * Models a call to a string comparison function during path simulation, using the argument values
 * from the current call frame. Two string constants are compared directly and their result is
 * returned as a constant. Two equal operands return zero. Otherwise, if the value already in the
 * returned region is unknown and asserted not equal to zero, the two strings are asserted not
 * equal. In that case the result becomes a new unknown value, declared through an n-ary expression
 * fact over the model function and the operands.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.strings;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NAryExpression;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NotEqualAssertion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.SimulationModelFunction;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.FactDeclarationSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.NewValueAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.models.IModelProcessor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.models.SimulationModelDescriptor;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

import java.math.BigInteger;

/**
 * Implementation of {@link IModelProcessor} for string comparison functions.
 */
public final class StringComparisonProcessor implements IModelProcessor {

  /**
   * Not instantiated from outside: callers use the shared INSTANCE.
   */
  private StringComparisonProcessor() {
  }

  @Override
  public IAssignmentSimulator process( SimulationModelDescriptor descriptor,
      ISimulationContext context ) {

    PathSimulationState simulationState = context.getSimulationState();

    IMethodVariables variables = simulationState.getEnvironment().peekCallStackVariables();
    Value[] operands = descriptor.getOperandValues( variables, context );
    Value string1 = operands[0];
    Value string2 = operands[1];
    boolean string1Constant = string1 instanceof StringConstant;
    if( string1Constant && string2 instanceof StringConstant ) {
      // Uses Java's compareTo, so the value is a character or length difference, not a normalized
      // sign: "abc" against "abd" gives -1, and "abc" against "ab" gives 1.
      int result = ((StringConstant)string1).getStringValue()
          .compareTo( ((StringConstant)string2).getStringValue() );
      return new NewValueAssignmentSimulator(
          IntegerConstant.get( variables.getMethod().getReturnGeneralType(), BigInteger.valueOf( result ) ),
          RegionAssignmentInfo.getOrCreate( 4L ) );
    }
    else if( string1.equals( string2 ) ) {
      return new NewValueAssignmentSimulator(
          UConstant.getZero( variables.getMethod().getReturnGeneralType() ),
          RegionAssignmentInfo.getOrCreate( 4L ) );
    }
    else {
      // Reads what is already stored for the return value, so that earlier assertions about the
      // result can constrain the operands.
      Region returnedRegion = variables.getReturnedRegion();
      Value result = simulationState.getValue( returnedRegion );
      if( !(result instanceof IntegerConstant) && result instanceof UnknownValue ) {
        for( IFact fact : simulationState.getFacts( (UnknownValue)result ) ) {
          if( !(fact instanceof NotEqualAssertion) ) {
            continue;
          }
          NotEqualAssertion assertion = (NotEqualAssertion)fact;
          if( assertion.getFirstOperand().equals( result ) ) {
            Value secondOperand = assertion.getSecondOperand();
            if( secondOperand instanceof IntegerConstant ) {
              if( ((IntegerConstant)secondOperand).getValue().intValue() == 0 ) {
                // result of strings comparison will not be equal to zero => make string1
                // be not equal to string2
                if( string1Constant ) {
                  // Both strings being constants returned earlier, so when string1 is constant the
                  // cast expects string2 to be unknown, and it is asserted to differ from string1.
                  simulationState.assertNotEquality( context, (UnknownValue)string2, string1 );
                }
                else {
                  simulationState.assertNotEquality( context, (UnknownValue)string1, string2 );
                }
              }
            }
          }
        }
      }
    }
    // Keeps the model function and both operands with the fresh unknown result, so the comparison
    // can be re-evaluated once more is known about them.
    NAryExpression multiExpression = new NAryExpression( new SimulationModelFunction( descriptor ),
        operands );
    return new FactDeclarationSimulator( simulationState.createNAryExpressionFact(
        simulationState.createUnknownValue(), multiExpression ) );
  }

  public static final IModelProcessor INSTANCE = new StringComparisonProcessor();

}
