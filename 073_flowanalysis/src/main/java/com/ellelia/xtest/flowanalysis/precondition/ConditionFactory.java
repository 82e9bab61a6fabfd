/*
 * Turns control-flow elements met along a path into Condition objects that are used as
 * preconditions. For a branch point, it compares the given element with each branch's flow element
 * to pick which branch was taken. It then states the control value's relation to true or false, or
 * to the case constants. For returns and definitions, createSubCondition links a left side to a
 * right side instead. Every argument is built through UArgumentCreator with the shared data pack.
 * Failures on branch points throw PreconditionException, while createSubCondition returns null.
 */
package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.flowanalysis.cfg.element.IAssert;
import com.ellelia.xtest.flowanalysis.cfg.element.IConditional;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.ISwitchStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.SwitchCase;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.BooleanConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.BooleanConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.mc.MethodCallArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.unary.AddressOfArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgumentCreator;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.operator.ConditionBinaryOperator;
import com.ellelia.xtest.flowanalysis.precondition.operator.ConditionOperatorFactory;
import com.ellelia.xtest.flowanalysis.precondition.settings.IPreconditionSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConditionFactory {

  private ConditionCreatorDataPack _dataPack;

  private IPreconditionSettings _settings;

  public ConditionFactory( ConditionCreatorDataPack dataPack, IPreconditionSettings settings ) {
    _dataPack = dataPack;
    _settings = settings;
  }

  /**
   * Dispatches on the kind of conditional. An if gives one condition, a switch gives one or more,
   * and an assert gives one. Any other kind throws.
   */
  public List<Condition> createConditions( IConditional conditional, IControlFlowElement previousElement )
    throws PreconditionException {

    if( conditional instanceof ISwitchStatement ) {
      ISwitchStatement switchStatement = (ISwitchStatement)conditional;
      return createConditions( switchStatement, previousElement );
    }
    if( conditional instanceof IIfStatement ) {
      IIfStatement ifStatement = (IIfStatement)conditional;
      Condition condition = createCondition( ifStatement, previousElement );
      List<Condition> result = new ArrayList<>();
      result.add( condition );
      return result;
    }
    if( conditional instanceof IAssert ) {
      ISimpleExpression controlValue = conditional.getControlValue();
      // An assert contributes only the condition "control value EQUAL true" and never consults
      // previousElement.
      BooleanConstant constant = UConstant.get( true, _settings.getLanguageDialect() );
      Argument first = UArgumentCreator.createArgument( controlValue, _dataPack, _settings );
      if( first == null ) {
        throw new PreconditionException( "Cannot create argument from control value. " + conditional.toString() );
      }
      Argument second = new BooleanConstantArgument( constant );
      Condition condition = new Condition( first, second, ConditionOperatorFactory.EQUAL,
                                           conditional.getSourceLocation() );
      List<Condition> result = new ArrayList<>();
      result.add( condition );
      return result;
    }
    throw new PreconditionException( "Not supported conditional: " + conditional.getClass() );
  }

  private List<Condition> createConditions( ISwitchStatement switchStatement,
                                            IControlFlowElement previousElement )
    throws PreconditionException {

    Argument argument = UArgumentCreator.createArgument( switchStatement.getControlValue(), _dataPack, _settings );
    if( argument == null ) {
      throw new PreconditionException( "Cannot create argument from control value. " + switchStatement.toString() );
    }
    // The default branch is checked first. If it is the element given, the result says the control
    // value differs from every case constant.
    if( switchStatement.getDefaultFlowElement().equals( previousElement ) ) {
      return createConditionsFromDefaultBranch( argument, switchStatement.getCases() );
    }
    // Case constants are converted in order only up to the matching case. For example, if the
    // second of three cases matches, the third constant is never converted, so a failure there
    // cannot throw.
    for( SwitchCase switchCase : switchStatement.getCases() ) {
      Argument constantValue = UArgumentCreator.createArgument( switchCase.getConstant(), _dataPack, _settings );
      if( constantValue == null ) {
        throw new PreconditionException( "Cannot create constant value for swichCase" + switchStatement.toString() );
      }
      if( switchCase.getFlowElement().equals( previousElement ) ) {
        List<Condition> result = new ArrayList<>();
        result.add( new Condition( argument, constantValue, ConditionOperatorFactory.EQUAL,
                                   switchCase.getSourceLocation() ) );
        return result;
      }
    }
    // Reached when previousElement is neither the default flow element nor any case's flow
    // element.
    throw new PreconditionException( "Cannot create any conditions. " + switchStatement.toString() );
  }

  private List<Condition> createConditionsFromDefaultBranch( Argument controValue, SwitchCase[] switchCases )
    throws PreconditionException {

    List<Condition> result = new ArrayList<>();
    for( SwitchCase switchCase : switchCases ) {
      Argument constantValue = UArgumentCreator.createArgument( switchCase.getConstant(), _dataPack, _settings );
      if( constantValue == null ) {
        throw new PreconditionException( "Cannot create constant value for swichCase" + switchCase.toString() );
      }
      result.add( new Condition( controValue, constantValue, ConditionOperatorFactory.NOT_EQUAL,
                                 switchCase.getSourceLocation() ) );
    }
    // Puts the conditions in reverse case order. For example, cases 1, 2, 3 give x != 3, x != 2, x
    // != 1.
    Collections.reverse( result );
    return result;
  }

  private Condition createCondition( IIfStatement ifStatement, IControlFlowElement previousElement )
    throws PreconditionException {
    ISimpleExpression controlValue = ifStatement.getControlValue();
    Argument argument = UArgumentCreator.createArgument( controlValue, _dataPack, _settings );
    if( argument == null ) {
      throw new PreconditionException( "Cannot create argument from control value. " + ifStatement.toString() );
    }
    // The control value is set equal to true only when previousElement is the then-branch element.
    // Any other element, including the else branch, gives "EQUAL false".
    boolean bValueOfControlValue = ifStatement.getThenFlowElement().equals( previousElement );
    BooleanConstant constant = UConstant.get( bValueOfControlValue, _settings.getLanguageDialect() );
    Argument argumentOfControlValue = new BooleanConstantArgument( constant );
    return new Condition( argument, argumentOfControlValue, ConditionOperatorFactory.EQUAL,
                          ifStatement.getSourceLocation() );
  }

  /**
   * Equates the call argument of the method currently entered, taken from the trace, with the
   * returned value. The result is null when no method is entered or the returned value cannot be
   * converted.
   */
  public Condition createSubCondition( IReturnStatement returnStatement ) {
    MethodCallArgument first = _dataPack.getTrace().getCurrentEnteredMethod();
    Argument second = UArgumentCreator.createArgument( returnStatement.getReturnedValue(), _dataPack, _settings );
    if( first != null && second != null ) {
      return new Condition( first, second, ConditionOperatorFactory.EQUAL, returnStatement.getSourceLocation() );
    }
    return null;
  }

  public Condition createSubCondition( ISingleDefinition definition ) {
    ILValue definedVariable = definition.getDefinedVariable();
    IExpression expression = definition.getDefiningExpression();
    // For a value-provider expression, the recorded temporary-variable assignment for the defined
    // variable is used instead. That lookup result may be null.
    expression = expression instanceof IValueProvider ? _dataPack.findTempVariableAssignToValue( definedVariable )
                                                      : expression;

    Argument first = UArgumentCreator.createArgument( definedVariable, _dataPack, _settings );
    // When the defined variable was a constructor's target object, its constructor data goes to
    // the argument creator together with the expression.
    ConditionCreatorDataPack.CtorData ctorData = _dataPack.getCtorData( definedVariable );
    Argument second;
    if( ctorData != null ) {
      second = UArgumentCreator.createArgument( expression, _dataPack, _settings, ctorData );
    } else {
      second = UArgumentCreator.createArgument( expression, _dataPack, _settings );
    }
    if( first != null && second != null ) {
      // A by-reference variable given an address-of argument is compared with the inner argument,
      // not with the address wrapper.
      if( definedVariable.getType().isByRef() && second instanceof AddressOfArgument ) {
        second = ((AddressOfArgument)second).getArgument();
      }
      ConditionBinaryOperator operator = getBinaryOperator( expression );
      return new Condition( first, second, operator, definition.getSourceLocation() );
    }
    return null;
  }

  /**
   * A NOT unary expression yields NOT_EQUAL. Every other expression, including a null one, yields
   * EQUAL.
   */
  private ConditionBinaryOperator getBinaryOperator( IExpression expression ) {
    if( expression instanceof UnaryOperatorExpression
        && UOperator.isAnyOf( ((UnaryOperatorExpression)expression).getUnaryOperator(), UOperator.NOT ) ) {
      return ConditionOperatorFactory.NOT_EQUAL;
    }
    return ConditionOperatorFactory.EQUAL;
  }

}
