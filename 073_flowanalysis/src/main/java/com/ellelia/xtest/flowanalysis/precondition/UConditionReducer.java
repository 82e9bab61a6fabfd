/*
 * Filters a list of preconditions down to those worth keeping. reduce asks canRemove about each
 * condition against the whole list and collects the survivors in a LinkedHashSet, which keeps
 * input order and drops duplicates under Condition's equals. canRemove runs a fixed series of
 * checks: a missing brace, a correct twin, a lower-ranked twin, a local-array element, and the
 * external-use filter. It then judges the operator, removing equalities of equal arguments,
 * several kinds of null checks, and constant inequalities that already hold. Global properties
 * switch some of these checks on.
 */
package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.api.dumping.Logger;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.argument.AllocationArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.ArrayElementAccessArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.ArrayInitArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.ConditionArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.FieldAccessArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.IArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.IArgumentTyped;
import com.ellelia.xtest.flowanalysis.precondition.argument.MethodCallArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.PointerDerefArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.ThisReferenceArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.constant.ArrayInitValueProviderArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.constant.DecimalConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.constant.IntegerConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.constant.NullReferenceArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.unary.AddressOfArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgumentType;
import com.ellelia.xtest.flowanalysis.precondition.operator.ConditionBinaryOperator;
import com.ellelia.xtest.flowanalysis.precondition.operator.ConditionOperator;
import com.ellelia.xtest.flowanalysis.precondition.operator.ConditionOperatorFactory;
import com.ellelia.xtest.language.api.FakeModelField;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class UConditionReducer {

  /**
   * Type names and method signature text used by the optional StringBuilder and StringBuffer
   * null-check rule.
   */
  private static final String _STRING_BUILDER_TYPE = "java.lang.StringBuilder";
  private static final String _STRING_BUFFER_TYPE = "java.lang.StringBuffer";
  private static final String _TOSTRING_METHOD = "toString()";
  private static final String _APPEND_METHOD_PREFIX = "append(";
  /**
   * Returned by compareArguments when the arguments are not two constants of the same kind. It
   * matches none of the -1, 0 or 1 results that the inequality cases test, so such conditions are
   * kept.
   */
  private static final int UNKNOWN_COMPARE_RESULT = -2;

  /**
   * Each condition is judged against the full input list, including itself. Removing one condition
   * therefore never changes the verdict for another.
   */
  public static Set<Condition> reduce(List<Condition> conditions) {
    Set<Condition> result = new LinkedHashSet<Condition>();
    for (Condition condition : conditions) {
      if (!canRemove(condition, conditions)) {
        result.add(condition);
      }
    }
    return result;
  }

  private static boolean canRemove(Condition condition, List<Condition> conditions) {
    // A presentation without an opening brace is dropped at once, before any other test runs.
    if (!condition.getPresentation().contains("{")) {
      return true;
    }
    if (UConditionReducer.containsSameConditionWithBetterCorrectness(condition, conditions)) {
      return true;
    }
    if (UConditionReducer.containsSameConditionWithBetterRank(condition, conditions)) {
      return true;
    }
    if(UConditionReducer.isUnknownValueOfLocalArray(condition)) {
      return true;
    }
    // This applies only in the testinput mode of the external-use setting. An EXTERNAL_USE_NONNULL
    // condition is removed unless its first argument's kind starts with Parameter, this or Global.
    // If reading the kind fails, the error is logged and the remaining checks run.
    if(condition.getKind() == ConditionKind.EXTERNAL_USE_NONNULL && FAGlobalProperties.INSTANCE.getUtaExternalUseRequiresNonnullMode().equals("testinput")) {
      try {
        IArgument firstArgument = condition.getFirstArgument();
        String sFirstKind = firstArgument.getKind();
        if (!sFirstKind.startsWith("Parameter") && !sFirstKind.startsWith("this") && !sFirstKind.startsWith("Global")) {
          return true;
        }
      } catch (PreconditionException pe) {
        Logger.INSTANCE.error(pe);
      }
    }
    ConditionOperator operator = condition.getConditionOperator();
    // Operators that are not binary give null here, and such conditions are kept.
    BinaryOperator binaryOperator = operator instanceof ConditionBinaryOperator ?
                                        ((ConditionBinaryOperator)operator).getBinaryOperator() : null;
    if (binaryOperator == null) {
      return false;
    }
    if (binaryOperator.equals(BinaryOperator.EQUAL)) {
      return UConditionReducer.canRemoveEqualCondition(condition);
    }
    if (binaryOperator.equals(BinaryOperator.NOT_EQUAL)) {
      return UConditionReducer.canRemoveNotEqualCondition(condition, conditions);
    }
    if (binaryOperator.equals(InequalityOperator.LESS_THAN)) {
      // For example, 3 < 5 compares to -1 and is removed, while 5 < 3 gives 1 and stays. Any
      // non-constant operand gives -2 and stays.
      return UConditionReducer.compareArguments(condition) == -1;
    }
    if (binaryOperator.equals(InequalityOperator.LESS_THAN_OR_EQUAL)) {
      int compareResult = UConditionReducer.compareArguments(condition);
      return compareResult == -1 || compareResult == 0;
    }
    if (binaryOperator.equals(InequalityOperator.GREATER_THAN)) {
      return UConditionReducer.compareArguments(condition) == 1;
    }
    if (binaryOperator.equals(InequalityOperator.GREATER_THAN_OR_EQUAL)) {
      int compareResult = UConditionReducer.compareArguments(condition);
      return compareResult == 1 || compareResult == 0;
    }
    return false;
  }

  private static boolean isUnknownValueOfLocalArray(Condition condition) {
    IArgument first = condition.getFirstArgument();
    IArgument second = condition.getSecondArgument();
    // Since && binds tighter than ||, this reads: the first side is an init-provider element and
    // the second presents correctly, or the reverse.
    if(isValueProvideByArraInitValueProvider(first) && second.presentationIsCorrect() || isValueProvideByArraInitValueProvider(second) && first.presentationIsCorrect()) {
      return true;
    }
    return false;
  }

  private static boolean isValueProvideByArraInitValueProvider(IArgument argument) {
    if(argument instanceof ArrayElementAccessArgument) {
      ArrayElementAccessArgument arrayAccessArg = (ArrayElementAccessArgument)argument;
      IArgument arrayArg = arrayAccessArg.getArrayArgument();
      IArgument indexArg = arrayAccessArg.getIndexArgument();
      if(arrayArg instanceof ArrayInitValueProviderArgument && indexArg.presentationIsCorrect()) {
        return true;
      }
    }
    return false;
  }

  private static boolean containsSameConditionWithBetterRank(Condition condition, List<Condition> conditions) {
    for(Condition conditionFromList: conditions) {
      // The lower rank number wins. A NORMAL (1) copy removes an otherwise equal
      // DEREFERENCE_NONNULL (2) condition. A condition never removes itself, because its rank is
      // not below its own.
      if(conditionFromList.equalsIgnoreRank(condition) && conditionFromList.getKind().getRank() < condition.getKind().getRank()) {
        return true;
      }
    }
    return false;
  }

  private static boolean containsSameConditionWithBetterCorrectness(Condition condition, List<Condition> conditions) {
    // Only an incorrect condition can be removed here, and only when an otherwise equal correct
    // one is in the list.
    if(!condition.isCorrect()) {
      for(Condition conditionFromList: conditions) {
        if(conditionFromList.equalsIgnoreCorrectness(condition)){
          if(conditionFromList.isCorrect()) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private static boolean canRemoveEqualCondition(Condition condition) {
    IArgument first = condition.getFirstArgument();
    IArgument second = condition.getSecondArgument();
    // Removed when both sides are equal arguments, as in a == a.
    return first.equals(second);
  }

  private static boolean canRemoveNotEqualCondition(Condition condition, List<Condition> conditions) {
    IArgument first = condition.getFirstArgument();
    IArgument second = condition.getSecondArgument();
    // For two constants of the same kind, 1 != 2 is removed and 2 != 2 is kept.
    if (first instanceof DecimalConstantArgument && second instanceof DecimalConstantArgument) {
      return !first.equals(second);
    } else if (first instanceof IntegerConstantArgument && second instanceof IntegerConstantArgument) {
      return !first.equals(second);
    }
    // The remaining rules apply only to null checks. Each one returns true on its first match.
    if (isNullComparisonCondition(condition)) {
      if(isLocalArrayInit(first)) {
        return true;
      }
      if(isPointerDerefOfIntegerConstant(first)) {
        return true;
      }
      if (first instanceof AllocationArgument) {
        return true;
      }
      if (first instanceof FieldAccessArgument &&
          ((FieldAccessArgument)first).getFieldAccess().getField() instanceof FakeModelField) {
        return true;
      }
      // Gated by a global flag. The null check is removed when another, non-equal condition in the
      // list mentions the same first argument.
      if(FAGlobalProperties.INSTANCE.shouldUtaReduceNullComparison() && UConditionReducer.contains(condition, conditions)) {
        return true;
      }
      if (UConditionReducer.isPrimitive(first)) {
        return true;
      }
      if (first instanceof ConditionArgument) {
        return true;
      }
      if (first instanceof AddressOfArgument) {
        return true;
      }
      if (first instanceof ClassTypeArgument) {
        return true;
      }
      if(first instanceof ThisReferenceArgument) {
        return true;
      }
      // Also gated by a flag. This removes null checks on the result of toString() or append(...)
      // called on a StringBuilder or StringBuffer, matched by type name and signature text.
      if(FAGlobalProperties.INSTANCE.shouldUtaReduceStringBufferNullChecks() && first instanceof MethodCallArgument) {
        MethodCallArgument m = (MethodCallArgument)first;
        IArgument targetObject = m.getTargetObject();
        if(targetObject instanceof IArgumentTyped) {
          String sTypeName = ((IArgumentTyped)targetObject).getType().getName();
          String sMethodSignature = m.getMethodSignature();
          if((_STRING_BUILDER_TYPE.equals(sTypeName) || _STRING_BUFFER_TYPE.equals(sTypeName))
            && (_TOSTRING_METHOD.equals(sMethodSignature) || sMethodSignature.startsWith(_APPEND_METHOD_PREFIX))) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private static boolean isNullComparisonCondition(Condition condition) {
    IArgument first = condition.getFirstArgument();
    IArgument second = condition.getSecondArgument();
    // A null comparison means either comparing to the null reference, or comparing a pointer-typed
    // first argument with the integer zero constant.
    if(second instanceof NullReferenceArgument) {
      return true;
    }
    if(UArgumentType.isPointerType(first) && IntegerConstantArgument.isZeroConstant(second)) {
      return true;
    }
    return false;
  }

  private static boolean isLocalArrayInit(IArgument argument) {
    if(argument instanceof ArrayInitArgument) {
      return true;
    }
    if(argument instanceof ArrayInitValueProviderArgument) {
      return true;
    }
    if(argument instanceof ArrayElementAccessArgument) {
      ArrayElementAccessArgument access = (ArrayElementAccessArgument)argument;
      // Recurses through nested element accesses, so a[i][j] over a local array init also counts.
      return isLocalArrayInit(access.getArrayArgument());
    }
    return false;
  }

  private static boolean isPointerDerefOfIntegerConstant(IArgument argument) {
    if(argument instanceof PointerDerefArgument) {
      PointerDerefArgument pointer = (PointerDerefArgument)argument;
      if(pointer.getPointerArgument() instanceof IntegerConstantArgument) {
        return true;
      }
    }
    return false;
  }

  private static boolean isNullCheckBesideInstanceofCheck(Condition condition, Condition conditionFromList) {
    // True when the list condition tests the same first argument with NOT_INSTANCEOF. Such a
    // pairing is not counted as a mention by contains.
    if(condition.getFirstArgument().equals(conditionFromList.getFirstArgument())){
      if(conditionFromList.getConditionOperator().equals(ConditionOperatorFactory.NOT_INSTANCEOF)) {
        return true;
      }
    }
    return false;
  }

  private static boolean contains(Condition condition, List<Condition> conditions) {
    IArgument first = condition.getFirstArgument();
    for(Condition conditionFromList:conditions) {
        // Skips conditions equal to this one ignoring rank, which includes the condition itself.
        if (condition.equalsIgnoreRank(conditionFromList)) {
          continue;
        }
        // Any other condition that contains the first argument causes removal, unless it is a
        // not-instanceof check on that same argument.
        if(conditionFromList.isPartOfCondition(first)) {
          if(isNullCheckBesideInstanceofCheck(condition, conditionFromList)) {
            continue;
          }
          return true;
        }
    }
    return false;
  }

  private static boolean isPrimitive(IArgument argument) {
    if (argument instanceof IArgumentTyped) {
      IArgumentTyped argumentType = (IArgumentTyped)argument;
      // Only typed arguments can qualify, and their model type decides whether they are primitive.
      if (UModelGeneralType.isTypePrimitive(argumentType.getType())) {
        return true;
      }
    }
    return false;
  }

  private static int compareArguments(Condition condition) {
    IArgument first = condition.getFirstArgument();
    IArgument second = condition.getSecondArgument();
    // BigDecimal and BigInteger compareTo return -1, 0 or 1. With BigDecimal, 2.0 and 2.00 compare
    // as 0, so 2.0 <= 2.00 counts as satisfied.
    if (first instanceof DecimalConstantArgument && second instanceof DecimalConstantArgument) {
      BigDecimal firstValue = ((DecimalConstantArgument)first).getValue();
      BigDecimal secondvalue = ((DecimalConstantArgument)second).getValue();
      return firstValue.compareTo(secondvalue);
    } else if (first instanceof IntegerConstantArgument && second instanceof IntegerConstantArgument) {
      BigInteger firstValue = ((IntegerConstantArgument)first).getValue();
      BigInteger secondvalue = ((IntegerConstantArgument)second).getValue();
      return firstValue.compareTo(secondvalue);
    }
    // Mixed kinds, such as a decimal against an integer, also fall through to here.
    return UNKNOWN_COMPARE_RESULT;
  }

}
