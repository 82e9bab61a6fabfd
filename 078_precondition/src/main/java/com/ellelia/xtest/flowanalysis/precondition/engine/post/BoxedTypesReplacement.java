/*
 * Rewrites precondition arguments so that a field read on a boxed wrapper value (Integer, Boolean,
 * Byte, Character, Double, Float, Long, Short) becomes a call to that wrapper's unboxing method,
 * such as intValue(). The public postProcess walks each condition's two arguments, and
 * tryToReplaceArgument dispatches by argument kind, recursing into complex arguments, call and
 * allocation parameters and array indexes. A non-null return means "use this instead" and a null
 * return means "keep the original", so containers are edited in place. Every newly built
 * method-call argument is also registered in the shared Trace.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine.post;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.precondition.argument.AllocationArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.ComplexArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.FieldAccessArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.MethodCallArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.array.ArrayElementAccessArgumentNew;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.trace.Trace;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.HashMap;
import java.util.List;

public class BoxedTypesReplacement {

  /**
   * Maps a wrapper's fully qualified class name to the unboxing call text placed in the rewritten
   * argument; it is filled once in the private constructor and only read afterwards.
   */
  private HashMap<String, String> _typeToMethod = new HashMap<String, String>();

  /**
   * Returns the single shared instance; the lookup map is read-only after construction, so callers
   * reuse it instead of building a new one.
   */
  public static BoxedTypesReplacement get() {
    return INSTANCE;
  }

  private BoxedTypesReplacement() {
    _typeToMethod.put("java.lang.Integer", "intValue()");
    _typeToMethod.put("java.lang.Boolean", "booleanValue()");
    _typeToMethod.put("java.lang.Byte", "byteValue()");
    _typeToMethod.put("java.lang.Character", "charValue()");
    _typeToMethod.put("java.lang.Double", "doubleValue()");
    _typeToMethod.put("java.lang.Float", "floatValue()");
    _typeToMethod.put("java.lang.Long", "longValue()");
    _typeToMethod.put("java.lang.Short", "shortValue()");
  }

  /**
   * Rewrites the listed conditions in place and records every new method-call argument in the
   * given trace.
   */
  public void postProcess(List<Condition> conditions, Trace trace) {
    for (Condition condition : conditions) {
      postProcess(condition, trace);
    }
  }

  /**
   * Each side is replaced only when a rewrite was produced, so unsupported argument kinds and null
   * sides stay untouched.
   */
  private void postProcess(Condition condition, Trace trace) {
    Argument first = condition.getFirstArgument();
    Argument second = condition.getSecondArgument();

    Argument newFirst = tryToReplaceArgument(first, trace);
    Argument newSecond = tryToReplaceArgument(second, trace);

    if (newFirst != null) {
      condition.setFirst(newFirst);
    }
    if (newSecond != null) {
      condition.setSecond(newSecond);
    }
  }

  /**
   * Argument kinds not listed here, and a null argument (instanceof fails), yield null, meaning
   * "no change".
   */
  private Argument tryToReplaceArgument(final Argument argument, Trace trace) {
    if (argument instanceof FieldAccessArgument) {
      return tryToReplaceFieldAccessArgument((FieldAccessArgument)argument, trace);
    } else if (argument instanceof ComplexArgument) {
      return tryToReplaceConditionArgument((ComplexArgument)argument, trace);
    } else if (argument instanceof MethodCallArgument) {
      return tryToReplaceMethodCallArgument((MethodCallArgument)argument, trace);
    } else if (argument instanceof ArrayElementAccessArgumentNew) {
      return tryToReplaceArrayElementAccessArgument(
        (ArrayElementAccessArgumentNew)argument,
        trace);
    } else if (argument instanceof AllocationArgument) {
      return tryToReplaceAllocationArgument((AllocationArgument)argument, trace);
    } else {
      return null;
    }
  }

  /**
   * The lookup uses the exact type name of the accessed value's parent. For example, an access on
   * a java.lang.Integer becomes a MethodCallArgument on the same parent calling "intValue()" and
   * keeping the field access's type; any other parent type returns null.
   */
  private Argument tryToReplaceFieldAccessArgument(
                                                    FieldAccessArgument fieldAccessArgument,
                                                    Trace trace) {
    FieldAccess fieldAccess = fieldAccessArgument.getFieldAccess();
    ILValue parentValue = fieldAccess.getParent();
    IModelGeneralType parentValueType = parentValue.getType();
    String sParentValueTypeName = parentValueType.getName();
    String sMethodSigneture = _typeToMethod.get(sParentValueTypeName);

    if (sMethodSigneture == null) {
      return null;
    }
    MethodCallArgument mcArg = new MethodCallArgument(
      fieldAccessArgument.getParent(),
      sMethodSigneture,
      fieldAccessArgument.getType());
    trace.putMethodCallArgument(mcArg);

    return mcArg;
  }

  /**
   * Rewrites both operands in place and always returns the same object, so the caller's setter
   * just stores it back.
   */
  private Argument tryToReplaceConditionArgument(ComplexArgument conditionArgument,
                                                 Trace trace) {
    Argument first = conditionArgument.getFirst();
    Argument second = conditionArgument.getSecond();
    Argument newFirst = tryToReplaceArgument(first, trace);
    Argument newSecond = tryToReplaceArgument(second, trace);

    if (newFirst != null) {
      conditionArgument.setFirst(newFirst);
    }
    if (newSecond != null) {
      conditionArgument.setSecond(newSecond);
    }
    return conditionArgument;
  }

  private Argument tryToReplaceMethodCallArgument(
                                                   MethodCallArgument methodCallArgument,
                                                   Trace trace) {
    Argument[] params = methodCallArgument.getParams();

    params = tryToReplaceParameters(params, trace);
    methodCallArgument.setParams(params);
    return methodCallArgument;
  }

  private Argument tryToReplaceAllocationArgument(AllocationArgument allocationArgument,
                                                  Trace trace) {
    Argument[] params = allocationArgument.getParams();

    params = tryToReplaceParameters(params, trace);
    allocationArgument.setParams(params);
    return allocationArgument;
  }

  /**
   * Replaces array slots in place and returns the same array; slots with no rewrite keep their
   * original argument.
   */
  private Argument[] tryToReplaceParameters(Argument[] params, Trace trace) {
    for (int i = 0; i < params.length; i++) {
      final Argument argument = params[i];
      Argument newArgument = tryToReplaceArgument(argument, trace);
      if (newArgument != null) {
        params[i] = newArgument;
      }
    }
    return params;
  }

  /**
   * Only the index expression is examined for rewriting; the accessed array argument is left as it
   * is.
   */
  private Argument tryToReplaceArrayElementAccessArgument(
                                                           ArrayElementAccessArgumentNew argument,
                                                           Trace trace) {
    final Argument indexArgument = argument.getIndexArgument();
    final Argument newIndexArgument = tryToReplaceArgument(indexArgument, trace);
    if (newIndexArgument != null) {
      argument.setIndexArgument(newIndexArgument);
    }

    return argument;
  }

  /**
   * Declared after the instance fields; the map is an instance field filled by the constructor, so
   * it is ready before get() can return this object.
   */
  private static final BoxedTypesReplacement INSTANCE = new BoxedTypesReplacement();
}
