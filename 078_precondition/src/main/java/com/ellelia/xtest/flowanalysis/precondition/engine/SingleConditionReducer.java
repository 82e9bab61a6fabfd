/*
 * Judges one condition in isolation and answers whether it can be dropped. canRemove applies its
 * checks in a fixed order. First it tests for a presentation with no brace, then for array-init
 * arguments, then for external-use non-null conditions outside test input in "testinput" mode. It
 * then dispatches on the binary operator: equality of identical arguments, not-equal and null
 * checks decided by the first argument's form, and numeric comparison of integer or decimal
 * constants. Non-binary operators and undecided cases are kept.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine;

import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.argument.AllocationArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.ClassTypeArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.FieldAccessArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.MethodCallArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.NullReferenceArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.SimpleLValueArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.ThisReferenceArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.DecimalConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.IntegerConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.StringConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.unary.AddressOfArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.NonNullMethodArgumentMatcher;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.condition.kind.ExternalUseNonNull;
import com.ellelia.xtest.flowanalysis.precondition.condition.operator.ConditionBinaryOperator;
import com.ellelia.xtest.flowanalysis.precondition.condition.operator.ConditionOperator;
import com.ellelia.xtest.flowanalysis.precondition.condition.utils.UCondition;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.PreconditionRuleState;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.settings.IPreconditionSettings;
import com.ellelia.xtest.language.api.FakeModelField;

import java.math.BigDecimal;
import java.math.BigInteger;

public class SingleConditionReducer {

  /**
   * The matcher comes from settings and is reused across calls; its answer is read right after
   * each accept.
   */
  private NonNullMethodArgumentMatcher _nonNullMethodArgumentMatcher;
  private final PreconditionRuleState _state;

  public SingleConditionReducer(IPreconditionSettings settings,
    PreconditionRuleState state) {
    this._nonNullMethodArgumentMatcher = settings.getNonNullMethodArgumentMatcher();
    this._state = state;
  }

  /**
   * Check if condition can be removed or not.
   */

  public boolean canRemove(Condition condition) {
    // A presentation without "{" removes the condition before any other check runs.
    if (!condition.getPresentation().contains("{")) {
      return true;
    }

    if (UCondition.containsArrayInitArgument(condition)) {
      return true;
    }

    // Applies only when the global mode equals "testinput"; in other modes these conditions go on
    // to the operator checks.
    if (condition.getKind() instanceof ExternalUseNonNull
      && FAGlobalProperties.INSTANCE.getUtaExternalUseRequiresNonnullMode()
        .equals("testinput")) {
      if (isExternalUseNonNullOutsideTestInput(condition)) {
        return true;
      }
    }

    ConditionOperator operator = condition.getConditionOperator();
    BinaryOperator binaryOperator = operator instanceof ConditionBinaryOperator
      ? ((ConditionBinaryOperator)operator).getBinaryOperator() : null;
    // Conditions whose operator is not a ConditionBinaryOperator are kept.
    if (binaryOperator == null) {
      return false;
    }

    if (binaryOperator.equals(BinaryOperator.EQUAL)) {
      return canRemoveEqualCondition(condition);
    } else if (binaryOperator.equals(BinaryOperator.NOT_EQUAL)) {
      return canRemoveNotEqualCondition(condition);
    } else if (binaryOperator.equals(InequalityOperator.LESS_THAN)) {
      // compareArguments yields -1, 0 or 1 for two constants of the same numeric kind and -2
      // otherwise, e.g. 3 < 5 gives -1 and is removed.
      return compareArguments(condition) == -1;
    } else if (binaryOperator.equals(InequalityOperator.LESS_THAN_OR_EQUAL)) {
      // Equal values also satisfy <=, e.g. 5 <= 5 gives 0 and is removed.
      int compareResult = compareArguments(condition);
      return compareResult == -1 || compareResult == 0;
    } else if (binaryOperator.equals(InequalityOperator.GREATER_THAN)) {
      return compareArguments(condition) == 1;
    } else if (binaryOperator.equals(InequalityOperator.GREATER_THAN_OR_EQUAL)) {
      int compareResult = compareArguments(condition);
      return compareResult == 1 || compareResult == 0;
    }

    return false;
  }

  /**
   * Removed only when the first argument's kind is known and starts with none of "Parameter",
   * "this" or "Global"; a null kind keeps the condition.
   */
  private boolean isExternalUseNonNullOutsideTestInput(Condition condition) {
    if (condition.getKind() instanceof ExternalUseNonNull) {
      Argument first = condition.getFirstArgument();
      String sFirstKind = UArgument.getKindWithParent(first);
      if (sFirstKind != null) {
        if (!sFirstKind.startsWith("Parameter") 
          && !sFirstKind.startsWith("this") 
          && !sFirstKind.startsWith("Global")) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * x == x, judged by Argument equality, is removed; any other equality is kept.
   */
  private boolean canRemoveEqualCondition(Condition condition) {
    Argument first = condition.getFirstArgument();
    Argument second = condition.getSecondArgument();
    return first.equals(second);
  }

  private boolean canRemoveNotEqualCondition(Condition condition) {
    Argument first = condition.getFirstArgument();
    Argument second = condition.getSecondArgument();
    // Two constants of the same kind are removed when they differ by Argument equality, e.g. 1 !=
    // 2, and kept when equal.
    if (first instanceof DecimalConstantArgument && second instanceof DecimalConstantArgument) {
      return !first.equals(second);
    } else if (first instanceof IntegerConstantArgument && second instanceof IntegerConstantArgument) {
      return !first.equals(second);
    } else if (isNullComparisonCondition(condition)) {
      if (UArgument.isLocalArrayInit(first)) {
        return true;
      }

      if (UArgument.isPointerDerefOfIntegerConstant(first)) {
        return true;
      }

      if (first instanceof AllocationArgument) {
        return true;
      }

      if (first instanceof StringConstantArgument) {
        return true;
      }

      if (first instanceof FieldAccessArgument
        && ((FieldAccessArgument)first).getFieldAccess().getField() instanceof FakeModelField) {
        return true;
      }

      if (UArgument.isEnumValueArgument(first)) {
        return true;
      }

      if (first instanceof AddressOfArgument) {
        return true;
      }

      if (first instanceof ClassTypeArgument) {
        return true;
      }

      if (first instanceof ThisReferenceArgument) {
        return true;
      }

      // A method call is removed only when the shared matcher reports a non-null method after
      // visiting it.
      if (first instanceof MethodCallArgument) {
        first.accept(_nonNullMethodArgumentMatcher);
        if (_nonNullMethodArgumentMatcher.isNonNullMethodArgument()) {
          return true;
        }
      }

      if (UArgument.isPrimitiveTypeArgument(first)) {
        return true;
      }

      // A simple lvalue is removed when the rule state marks its value as null-safe.
      if (first instanceof SimpleLValueArgument
        && _state.isNullSafe(((SimpleLValueArgument) first).getValue())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Unlike the reducer's version, the operator is not checked here; the only caller already
   * dispatched on NOT_EQUAL.
   */
  private boolean isNullComparisonCondition(Condition condition) {
    Argument first = condition.getFirstArgument();
    Argument second = condition.getSecondArgument();

    if (second instanceof NullReferenceArgument) {
      return true;
    }

    if (UArgument.isPointerType(first) && UArgument.isZeroConstant(second)) {
      return true;
    }
    return false;
  }

  /**
   * A mix of an integer and a decimal constant, or any non-constant side, gives the unknown
   * result.
   */
  private int compareArguments(Condition condition) {
    Argument first = condition.getFirstArgument();
    Argument second = condition.getSecondArgument();
    if (first instanceof DecimalConstantArgument && second instanceof DecimalConstantArgument) {
      BigDecimal firstValue = ((DecimalConstantArgument)first).getValue();
      BigDecimal secondvalue = ((DecimalConstantArgument)second).getValue();
      return firstValue.compareTo(secondvalue);
    } else if (first instanceof IntegerConstantArgument
      && second instanceof IntegerConstantArgument) {
      BigInteger firstValue = ((IntegerConstantArgument)first).getValue();
      BigInteger secondvalue = ((IntegerConstantArgument)second).getValue();
      return firstValue.compareTo(secondvalue);
    }
    return UNKNOWN_COMPARE_RESULT;
  }

  /**
   * -2 lies outside compareTo's -1..1 range, so no inequality branch treats it as a match and the
   * condition is kept.
   */
  private static final int UNKNOWN_COMPARE_RESULT = -2;
}
