/*
 * Reads a condition whose first argument may be a single-parameter equals call on a string
 * constant and whose second argument is a boolean constant. It records which side is the variable
 * and what outcome the condition requires. The constructor fills all fields, and match or
 * varArgMatch read them afterwards.
 */
package com.ellelia.xtest.flowanalysis.precondition.condition.matcher;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.precondition.argument.MethodCallArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.BooleanConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.StringConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.ArgumentVisitor;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.condition.operator.ConditionOperator;
import com.ellelia.xtest.flowanalysis.precondition.condition.operator.ConditionOperatorFactory;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * Deals with pattern
 * <pre>
 * {@code
 *   String.equals(s, "constant") == true
 *   String.equals(s, "constant") != false /*same as above*{@code /
 *   ...
 * }
 * </pre>
 * It matches for given condition and can determine whether two conditions are the same
 * assuming "var" instances are the same not the arguments
 */
public class VarEqualToStringConstantMatcher extends ArgumentVisitor {

  /**
   * The non-constant side of the equals call. It stays null when neither the receiver nor the
   * single parameter is a string constant.
   */
  private Argument _varArg;
  private boolean _bMatchEqualMethodOnStringType;
  /**
   * Null when the second argument is not a boolean constant, or when the operator is neither EQUAL
   * nor NOT_EQUAL.
   */
  private Boolean _comparisionResult;

  public VarEqualToStringConstantMatcher(Condition condition){
    // Only visitMethodCallArgument is overridden here, so _varArg and the string-equals flag are
    // set only when visiting the first argument reaches that method.
    condition.getFirstArgument().accept(this);
    _comparisionResult = getComparisionResult(condition);
  }

  /**
   * Some worked cases: "== true" gives true, "!= false" gives true, "!= true" gives false, and "==
   * 5" gives null because 5 is not a boolean constant.
   */
  private Boolean getComparisionResult(Condition condition){
    Argument secondArg = condition.getSecondArgument();
    if (secondArg instanceof BooleanConstantArgument == false) {
      return null;
    }
    boolean returnComparisionResult = ((BooleanConstantArgument)secondArg).getValue();
    ConditionOperator conditionOperator = condition.getConditionOperator();
    if (conditionOperator.equals(ConditionOperatorFactory.EQUAL)) {
      return returnComparisionResult;
    } else if (conditionOperator.equals(ConditionOperatorFactory.NOT_EQUAL)) {
      /* equal condition */
      return !returnComparisionResult;
    } else {
      return null;
    }
  }

  /**
   * Calls equals on this matcher's _varArg, so call it only after match has confirmed that _varArg
   * is non-null.
   */
  public boolean varArgMatch(VarEqualToStringConstantMatcher otherMatcher){
    return _varArg.equals(otherMatcher._varArg);
  }

  @Override
  public void visitMethodCallArgument(MethodCallArgument mcArg){
    IMethodCall methodCall = mcArg.getMethodCall();
    if (methodCall == null) {
      return;
    }
    IModelMethod targetMethod = methodCall.getTargetMethod();
    String sMethodIdentifier = targetMethod.getIdentifier();
    Argument parent = mcArg.getParent();
    if (parent == null) {
      return;
    }
    Argument[] params = mcArg.getParams();
    if (params.length != 1) {
      return;
    }
    // Only the prefix of the method identifier is checked.
    if (sMethodIdentifier.startsWith("java.lang.String.equals")) { //$NON-NLS-1$
      _bMatchEqualMethodOnStringType = true;
    }
    if (parent instanceof StringConstantArgument) {
      _varArg = params[0];
    } else if (params[0] instanceof StringConstantArgument) {
      _varArg = parent;
    }
  }

  public boolean match(boolean expectedComparisionResult){
    // All four facts must hold: a string equals call, a known variable side, a boolean comparison,
    // and an outcome equal to the expected one.
    return _bMatchEqualMethodOnStringType && _varArg != null && _comparisionResult != null && expectedComparisionResult == _comparisionResult.booleanValue();
  }
}
