/*
 * Turns the branch taken at a control-flow element into Condition objects that compare Arguments
 * built by UArgumentCreator from the shared data pack and settings. createConditions dispatches on
 * the conditional kind: an if gives one condition equating its control value with true or false,
 * an assert equates its control value with true, and a switch gives either one equality with the
 * matching case constant or, on the default branch, a not-equal condition per case.
 * createSubCondition handles returns and single definitions and yields null rather than throwing
 * when an argument cannot be built. Unsupported conditionals and control values that cannot be
 * turned into arguments raise PreconditionException.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine;

import com.ellelia.xtest.flowanalysis.cfg.element.IAssert;
import com.ellelia.xtest.flowanalysis.cfg.element.IConditional;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.ISwitchStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.SwitchCase;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.BooleanConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.precondition.argument.MethodCallArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.BooleanConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.unary.AddressOfArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgumentCreator;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.condition.operator.ConditionBinaryOperator;
import com.ellelia.xtest.flowanalysis.precondition.condition.operator.ConditionOperatorFactory;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.settings.IPreconditionSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConditionFactory {

  private ConditionCreatorDataPack _dataPack;
  private IPreconditionSettings _settings;

  public ConditionFactory(ConditionCreatorDataPack dataPack, IPreconditionSettings settings) {
    _dataPack = dataPack;
    _settings = settings;
  }

  /**
   * previousElement identifies the branch that was followed: it is compared with the then element
   * of an if, or with the default and case elements of a switch.
   */
  public List<Condition> createConditions(IConditional conditional,
      IControlFlowElement previousElement) throws PreconditionException {

    if (conditional instanceof ISwitchStatement) {
      return createConditions((ISwitchStatement)conditional, previousElement);
    } else if (conditional instanceof IIfStatement) {
      Condition condition = createCondition((IIfStatement)conditional, previousElement);
      List<Condition> result = new ArrayList<Condition>();
      result.add(condition);
      return result;
    } else if (conditional instanceof IAssert) {
      ISimpleExpression controlValue = conditional.getControlValue();
      // An assert always produces the condition control value == true, using the true constant of
      // the configured language dialect.
      BooleanConstant constant = UConstant.get(true, _settings.getLanguageDialect());
      Argument first =
          UArgumentCreator.createArgument(controlValue, _dataPack, _settings);
      if (first == null) {
        throw new PreconditionException("Cannot create argument from control value. " + conditional.toString());
      }
      Argument second = new BooleanConstantArgument(constant);
      Condition condition = new Condition(first, second, ConditionOperatorFactory.EQUAL, conditional.getSourceLocation());
      List<Condition> result = new ArrayList<Condition>();
      result.add(condition);
      return result;
    } else {
      throw new PreconditionException("Not supported conditional: " + conditional.getClass());
    }
  }

  private List<Condition> createConditions(ISwitchStatement switchStatement,
      IControlFlowElement previousElement) throws PreconditionException {
    Argument argument = UArgumentCreator.createArgument(
        switchStatement.getControlValue(), _dataPack, _settings);
    if (argument == null) {
      throw new PreconditionException("Cannot create argument from control value. " + switchStatement.toString());
    }
    // The default element is tested before any case, so if a case shares the default's flow
    // element the default-branch conditions are produced.
    if (switchStatement.getDefaultFlowElement().equals(previousElement)) {
      return createConditionsFromDefaultBranch(argument, switchStatement.getCases());
    }
    // Each case constant is built before its element is compared, so an unbuildable constant in an
    // earlier case throws even if a later case is the one taken.
    for (SwitchCase switchCase : switchStatement.getCases()) {
      Argument constantValue = UArgumentCreator.createArgument(
          switchCase.getConstant(), _dataPack, _settings);
      if (constantValue == null) {
        throw new PreconditionException("Cannot create constant value for swichCase" + switchStatement.toString());
      }
      if (switchCase.getFlowElement().equals(previousElement)) {
        List<Condition> result = new ArrayList<Condition>();
        result.add(new Condition(
            argument,
            constantValue,
            ConditionOperatorFactory.EQUAL,
            switchCase.getSourceLocation()));
        return result;
      }
    }
    // Reached only when previousElement is neither the default element nor any case element.
    throw new PreconditionException("Cannot create any conditions. " + switchStatement.toString());
  }

  /**
   * For switch value x with cases 1, 2 and 3, this builds x != 1, x != 2 and x != 3, one condition
   * per case.
   */
  private List<Condition> createConditionsFromDefaultBranch(Argument controValue, SwitchCase[] switchCases) throws PreconditionException {
    List<Condition> result = new ArrayList<Condition>();
    for (SwitchCase switchCase : switchCases) {
      Argument constantValue = UArgumentCreator.createArgument(
          switchCase.getConstant(), _dataPack, _settings);
      if (constantValue == null) {
        throw new PreconditionException("Cannot create constant value for swichCase" + switchCase.toString());
      }
      result.add(new Condition(
          controValue,
          constantValue,
          ConditionOperatorFactory.NOT_EQUAL,
          switchCase.getSourceLocation()));
    }
    // The list ends in reverse case order; cases 1, 2, 3 come out as x != 3, x != 2, x != 1.
    Collections.reverse(result);
    return result;
  }

  private Condition createCondition(IIfStatement ifStatement, IControlFlowElement previousElement)
      throws PreconditionException {
    // Elements flagged as function success or failure bypass the if's control value entirely and
    // yield a comparison of the call with zero.
    Condition result = tryToCreateConditionForFakeGeneratedIfStatement(previousElement);
    if(result != null){
      return result;
    }
    ISimpleExpression controlValue = ifStatement.getControlValue();
    Argument argument =
        UArgumentCreator.createArgument(controlValue, _dataPack, _settings);
    if (argument == null) {
      throw new PreconditionException("Cannot create argument from control value. " + ifStatement.toString());
    }
    // If previousElement is the then element the condition is control == true; for the else
    // element or any other element it is control == false.
    boolean bValueOfControlValue = ifStatement.getThenFlowElement().equals(previousElement);
    BooleanConstant constant = UConstant.get(bValueOfControlValue, _settings.getLanguageDialect());
    Argument argumentOfControlValue = new BooleanConstantArgument(constant);
    return new Condition(argument, argumentOfControlValue, ConditionOperatorFactory.EQUAL, ifStatement.getSourceLocation());
  }

  /**
   * Pairs the method currently entered in the trace with the returned value, giving call ==
   * returned value; null if either side is missing.
   */
  public Condition createSubCondition(IReturnStatement returnStatement) {
    // Prepare first argument
    MethodCallArgument first = _dataPack.getTrace().getCurrentEnteredMethod();
    // Prepare second argument
    Argument second = UArgumentCreator.createArgument(
        returnStatement.getReturnedValue(), _dataPack, _settings);
    if (first != null && second != null) {
      return new Condition(first, second, ConditionOperatorFactory.EQUAL, returnStatement.getSourceLocation());
    }
    return null;
  }

  public Condition createSubCondition(ISingleDefinition definition) {
    ILValue definedVariable = definition.getDefinedVariable();
    IExpression expression = definition.getDefiningExpression();
    // For value-provider expressions the value recorded as the defined variable's temporary
    // assignment is used instead; this is null when nothing was recorded for that variable.
    expression = expression instanceof IValueProvider ? _dataPack.findTempVariableAssignToValue(definedVariable) : expression;

    // Prepare first argument
    Argument first = UArgumentCreator.createArgument(definedVariable, _dataPack, _settings);

    // Prepare second argument
    Argument second;
    // When the defined variable was the target of a recorded constructor call, its CtorData is
    // passed so the right-hand argument can be built from that constructor's parameters.
    ConditionCreatorDataPack.CtorData ctorData = _dataPack.getCtorData(definedVariable);
    if (ctorData != null) {
      second = UArgumentCreator.createArgument(expression, _dataPack, _settings, ctorData);
    } else {
      second = UArgumentCreator.createArgument(expression, _dataPack, _settings);
    }

    if (first != null && second != null) {
      // For a by-reference defined variable, an address-of on the right is unwrapped, so the
      // condition compares the variable with the referenced argument rather than its address.
      if (definedVariable.getType().isByRef() && (second instanceof AddressOfArgument)){
        second = ((AddressOfArgument)second).getArgument();
      }
      // The operator is taken from the expression as possibly replaced above, not from the
      // original defining expression.
      ConditionBinaryOperator operator = getBinaryOperator(expression);
      return new Condition(first, second, operator, definition.getSourceLocation());
    }
    return null;

  }

  /**
   * Only a unary NOT yields NOT_EQUAL; any other expression gives EQUAL. Example: a = !b gives a
   * != b, while a = b + 1 gives a == b + 1.
   */
  private ConditionBinaryOperator getBinaryOperator(IExpression expression) {
    if (expression instanceof UnaryOperatorExpression
        && UOperator.isAnyOf(((UnaryOperatorExpression)expression).getUnaryOperator(), UOperator.NOT)){
      return ConditionOperatorFactory.NOT_EQUAL;
    }
    return ConditionOperatorFactory.EQUAL;
  }



  /**
   * FUNCTION_FAILED is tested first, so an element carrying both flags gets EQUAL. Failure gives
   * call == 0, success gives call != 0. Returns null when neither flag is set or the element is
   * not a single definition defined by a method call.
   */
  private Condition tryToCreateConditionForFakeGeneratedIfStatement(IControlFlowElement cfe) {
    ConditionBinaryOperator operator = null;
    // raw flag values select the operator used against zero
    if (UCfeFlags.testFlag(cfe, UCfeFlags.FUNCTION_FAILED)) {
      operator = ConditionOperatorFactory.EQUAL;
    } else if (UCfeFlags.testFlag(cfe, UCfeFlags.FUNCTION_SUCCESS)) {
      operator = ConditionOperatorFactory.NOT_EQUAL;
    }
    if (operator == null) {
      return null;
    }
    IExpression expr = cfe instanceof ISingleDefinition ? ((ISingleDefinition) cfe)
        .getDefiningExpression() : null;
    // Any other expression kind, including a null one from a non-definition element, ends the
    // attempt here.
    IMethodCall methodCall = expr instanceof IMethodCall ? (IMethodCall) expr : null;
    if (methodCall == null) {
      return null;
    }
    Argument first = UArgumentCreator.createArgument(expr, _dataPack, _settings);
    // Zero is built as an integer constant from the settings, so the comparison is against 0 in
    // the configured dialect.
    Argument second = UArgumentCreator.createZeroIntConstArgument(_settings);
    return new Condition(first, second, operator, cfe.getSourceLocation());
  }



}
