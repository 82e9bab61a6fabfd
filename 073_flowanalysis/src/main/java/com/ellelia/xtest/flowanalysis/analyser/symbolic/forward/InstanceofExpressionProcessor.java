/*
 * Simulates a Java instanceof expression during forward symbolic analysis by choosing an
 * assignment simulator for its boolean result. process tries weaker and weaker sources of
 * knowledge in turn: whether the operand may be null, whether it is a constant, an unknown typed
 * value or an intersection-typed variable, and then the operand's current symbolic value and the
 * refineable type of its reference target. When the types settle the result except for nullness, a
 * recorded not-equal-to-null assertion on the value can make it true; otherwise a fact linking a
 * fresh unknown value to the check is declared. The listener is told of each check made through a
 * target type or a constant.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.forward;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.RefineableGeneralType;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.RefineableType;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.InstanceofExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NotEqualAssertion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.FactDeclarationSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.LogicalValueAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.NewValueAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.InstanceofOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownTypedValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UModelGeneralType;

/**
 * Implementation of {@link IRhsProcessor} interface for processing instanceof
 * expressions.
 */
public final class InstanceofExpressionProcessor implements IRhsProcessor
{

  /**
   * Private, so the shared INSTANCE is the only instance.
   */
  private InstanceofExpressionProcessor()
  {
  }

//////////////////////////////////////////////////////////////////////
// IRhsProcessor Methods
//////////////////////////////////////////////////////////////////////

  /*
   *@see com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.IRhsProcessor#process(com.ellelia.xtest.flowanalysis.cfg.expression.IExpression,
   * com.ellelia.xtest.flowanalysis.analyser.ISimulationContext)
   */
  public final IAssignmentSimulator process( IExpression expression, ISimulationContext context )
  {
    // Assumes the expression is an InstanceofOperatorExpression; its first value is the operand
    // being tested.
    IModelGeneralType type = ( (InstanceofOperatorExpression)expression ).getTypeOperand();
    ISimpleExpression expressionOperand = expression.getValues()[0];

    // This test runs first, so an operand that may be null gives false no matter what type is
    // checked.
    if( expressionOperand.mayRepresentNull() ) {
      return LogicalValueAssignmentSimulator.getInstance( false /* null is not of any type */);
    }

    if( expressionOperand instanceof Constant ) {
      boolean res = isInstanceOf( ((Constant)expressionOperand), type, context );
      return LogicalValueAssignmentSimulator.getInstance( res );
    }

    SimulationState state = context.getSimulationState();
    // A typed but unknown value gives a fresh unknown result with no fact linking it to the
    // operand.
    if( expressionOperand instanceof UnknownTypedValue ) {
      return new NewValueAssignmentSimulator( state.createUnknownValue() );
    }

    if( expressionOperand instanceof ITyped ) {
      // For an intersection type, only the simple types are compared, and the operand is assumed
      // to be a LocalVariable.
      if( ((ITyped)expressionOperand).getType().isIntersectionType() ) {
        IModelGeneralType operandType = ((LocalVariable)expressionOperand).getType();
        IModelType operandSimpleType = operandType.getSimpleType();
        IModelType checkSimpleType = type.getSimpleType();

        // Example: if the operand's simple type is String and the checked type is Object, Object
        // is assignable from String, so the result is true; in the reverse case it is unknown.
        if( checkSimpleType.isAssignableFrom( operandSimpleType ) ) {
          return LogicalValueAssignmentSimulator.getInstance( true );
        }
        else if( operandSimpleType.isAssignableFrom( checkSimpleType ) ) {
          // The runtime object may be of the checked subtype, so the result is unknown.
          return new NewValueAssignmentSimulator( state.createUnknownValue() );
        }
        else {
          // The two types are unrelated in both directions, so no runtime object can pass the
          // check.
          return LogicalValueAssignmentSimulator.getInstance( false );
        }
      }
    }

    // Any operand still left is read as an lvalue, and its current symbolic value decides the
    // rest.
    Value operand = USimulationState.getValue( context, (ILValue)expressionOperand );

    /*
     * null is not instance of any type.
     */
    if( operand.mayRepresentNull() ) {
      return LogicalValueAssignmentSimulator.getInstance( false );
    }

    // A value that resolved to a constant is checked the same way as a constant operand.
    if( operand instanceof Constant ) {
      boolean res = isInstanceOf( ((Constant)operand), type, context );
      return LogicalValueAssignmentSimulator.getInstance( res );
    }

    // The refineable type of the object the value refers to; the state returns null when it knows
    // nothing about it.
    RefineableGeneralType operandTarget = state.getReferenceTargetType( operand );
    if( operandTarget == null ) {
      /*
       * We cannot get any information about operand's target type.
       * Just return "new unknown value".
       */
      return new NewValueAssignmentSimulator( state.createUnknownValue() );
    }

    // The listener is told before the check so that it sees every target-type comparison.
    context.getListener().instanceofCheck( operandTarget, type );
    // A null CheckResult means the known type does not yet decide assignability; a non-null one
    // decides it.
    RefineableType.CheckResult assignable = operandTarget.isAssignableTo( type );

    if( assignable != null ) {
      // The expression is either always true or always false

      if( !assignable.isAssignableTo() ) {
        // The expression is always false
        return LogicalValueAssignmentSimulator.getInstance( false );
      }

      // The state proves the value non-null through its reference target, so the type alone
      // decides the result.
      if( state.isNotNullBecauseOfReferenceTarget( operand ) ) {
        // The expression is always true
        return LogicalValueAssignmentSimulator.getInstance( true );
      }

      /*
       * The expression is true when the operand is not null.
       */

      BinaryExpression binFact = new BinaryExpression( BinaryOperator.NOT_EQUAL,
                                                       (UnknownValue)operand,
                                                       NullReference.INSTANCE );

      // If the facts already assert that this value is not null, the check is certain to pass.
      if( updateBinaryFactFromNotEqualAssertion( state, binFact ) ) {
        return LogicalValueAssignmentSimulator.getInstance( true );
      }

      // Declares a fresh unknown result tied to the expression operand != null.
      BinaryExpressionFact binaryFact = state.createBinaryExpressionFact( state.createUnknownValue(),
                                                                          binFact );

      return new FactDeclarationSimulator( binaryFact );
    }

    // Assignability is still open, so the operand is cast to UnknownValue and a fresh result is
    // tied to the fact operand instanceof type.
    UnknownValue operandValue = (UnknownValue)operand;
    InstanceofExpressionFact fact = state.createInstanceofExpressionFact( state.createUnknownValue(),
                                                                          operandValue, type );

    return new FactDeclarationSimulator( fact );
  }

//////////////////////////////////////////////////////////////////////
// Non-Public Methods
//////////////////////////////////////////////////////////////////////

  private static boolean updateBinaryFactFromNotEqualAssertion( SimulationState state,
                                                                BinaryExpression binFact )
  {
    // In process, the first operand is the tested value and the second is NullReference.INSTANCE.
    Value fv = binFact.getFirstOperand();
    Value sv = binFact.getSecondOperand();

    // Only facts indexed under the first operand are searched, so that operand must be an
    // UnknownValue.
    for( IFact f : state.getFacts( (UnknownValue)fv ) ) {
      if( !(f instanceof NotEqualAssertion) ) {
        continue;
      }

      NotEqualAssertion neAss = (NotEqualAssertion)f;
      Value nefv = neAss.getFirstOperand();
      Value nesv = neAss.getSecondOperand();

      // Either operand order matches, so an assertion null != v counts the same as v != null.
      if( (nefv.equals( fv ) && nesv.equals( sv )) ||
          (nefv.equals( sv ) && nesv.equals( fv )) ) {
        return true;
      }
    }
    // Returns false when no matching assertion exists, including when the value has no facts.
    return false;
  }

  /**
   * Returns <code>true</code> if constant is instance of a given type.
   * 
   * @param constant is given constant
   * @param type is given type
   * @param context is simulation context
   * @return <code>true</code> if constant is instance of a given type.
   * @see UModelGeneralType#isAssignableFrom(IModelGeneralType, IModelGeneralType)
   */
  private static boolean isInstanceOf( Constant constant, IModelGeneralType type,
                                       ISimulationContext context )
  {
    // The listener is told of the check before the result is computed.
    context.getListener().instanceofCheck( constant.getType(), type );

    IModelGeneralType constantType = constant.getType();
    // The checked type is passed first and the constant's type second; for example, a String
    // constant checked against Object gives true.
    return UModelGeneralType.isAssignableFrom( type, constantType );
  }

//////////////////////////////////////////////////////////////////////
// Constants and Fields
//////////////////////////////////////////////////////////////////////

  public static final IRhsProcessor INSTANCE = new InstanceofExpressionProcessor();

}
