/*
 * Rewrites condition arguments in place so that a field access on a boxed wrapper value becomes a
 * call to its unboxing method. postProcess visits both arguments of each condition, and
 * tryToReplaceArgument dispatches by argument kind. It recurses into both sides of complex
 * arguments, into call and allocation parameters, and into array indexes. A non-null result
 * replaces the original slot, and composite arguments are mutated and returned as themselves. Each
 * new MethodCallArgument is also registered with the given Trace.
 */
package com.ellelia.xtest.flowanalysis.precondition.post;

import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.precondition.argument.AllocationArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.ComplexArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.FieldAccessArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.array.ArrayElementAccessArgumentNew;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.mc.MethodCallArgument;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.json.trace.Trace;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.HashMap;
import java.util.List;

/**
 * Replacing FieldAccessArgument that represents access to fields of boxed types
 * with METHOD_CALL_ARGUMENT.
 * Example:
 * - if the parent is an Integer, then a field access on it -> Integer.intValue()
 * 
 */
public class BoxedTypesReplacement {

	/**
	 * Returns the shared instance, whose map is filled once in the constructor and only read after
	 * that.
	 */
	public static BoxedTypesReplacement get() {
		return INSTANCE;
	}
	
	public void postProcess(List<Condition> conditions, Trace trace) {
		for (Condition condition : conditions) {
			postProcess(condition, trace);
		}
	}

	private void postProcess(Condition condition, Trace trace) {
		Argument arg1 = condition.getFirstArgument();
		Argument arg2 = condition.getSecondArgument();
		Argument newArg1 = tryToReplaceArgument(arg1, trace);
		Argument newArg2 = tryToReplaceArgument(arg2, trace);
		// A null result means the argument kind is not handled or the field's parent is not a
		// boxed type, so the original argument stays.
		if (newArg1 != null) {
			condition.setFirst(newArg1);
		}
		
		if (newArg2 != null) {
			condition.setSecond(newArg2);
		}
	}

	/**
	 * Only field access arguments can be swapped for a new object. The other handled kinds return
	 * the same instance after their children are updated, and unhandled kinds return null.
	 */
	private Argument tryToReplaceArgument(Argument argument, Trace trace) {
		if (argument instanceof FieldAccessArgument) {
			return tryToReplaceFieldAccessArgument((FieldAccessArgument) argument, trace);
		}
		
		if (argument instanceof ComplexArgument) {
			return tryToReplaceConditionArgument((ComplexArgument) argument, trace);
		}
		
		if (argument instanceof MethodCallArgument) {
			return tryToReplaceMethodCallArgument((MethodCallArgument) argument, trace);
		}
		
		if (argument instanceof ArrayElementAccessArgumentNew) {
			return tryToReplaceArrayElementAccessArgument((ArrayElementAccessArgumentNew) argument, trace);
		}
		
		if (argument instanceof AllocationArgument) {
			return tryToReplaceAllocationArgument((AllocationArgument) argument, trace);
		}
		
		return null;
	}

	private Argument tryToReplaceFieldAccessArgument(FieldAccessArgument fieldAccessArgument, Trace trace) {
		FieldAccess fieldAccess = fieldAccessArgument.getFieldAccess();
		ILValue parentValue = fieldAccess.getParent();
		IModelGeneralType parentValueType = parentValue.getType();
		String sParentValueTypeName = parentValueType.getName();
		// The lookup uses the parent type's name: a parent typed java.lang.Integer gives
		// "intValue()", while java.lang.String finds no entry and the access is kept.
		String sMethodSigneture = _typeToMethod.get(sParentValueTypeName);
		if (sMethodSigneture == null) {
			return null;
		}
		
		// The call is built on the field argument's parent and keeps the field argument's type, so
		// the field step is dropped and the method is called on the same receiver.
		MethodCallArgument mcArg = new MethodCallArgument(fieldAccessArgument.getParent(), sMethodSigneture, fieldAccessArgument.getType());
		// Registering the new call argument makes it known to the trace as well as to the
		// condition.
		trace.putMethodCallArgument(mcArg);
		
		return mcArg;
	}
	
	private Argument tryToReplaceConditionArgument(ComplexArgument conditionArgument, Trace trace) {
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
		
		// The nested arguments are updated in place, so returning the same object makes the
		// caller's setFirst or setSecond store what was already there.
		return conditionArgument;
	}
	
	private Argument tryToReplaceMethodCallArgument(MethodCallArgument methodCallArgument, Trace trace) {
		Argument[] params = tryToReplaceParameters(methodCallArgument.getParams(), trace);
		methodCallArgument.setParams(params);
		return methodCallArgument;
	}
	
	private Argument tryToReplaceAllocationArgument(AllocationArgument allocationArgument, Trace trace) {
		Argument[] params = tryToReplaceParameters(allocationArgument.getParams(), trace);
		allocationArgument.setParams(params);
		return allocationArgument;
	}
	
	/**
	 * Entries are replaced in place and the same array is returned, so setParams receives the
	 * array the argument already held.
	 */
	private Argument[] tryToReplaceParameters(Argument[] params, Trace trace) {
		for (int i = 0; i < params.length; i++) {
			Argument arg = params[i];
			Argument newArg = tryToReplaceArgument(arg, trace);
			
			if (newArg != null) {
				params[i] = newArg;
			}
		}
		
		return params;
	}

	private Argument tryToReplaceArrayElementAccessArgument(ArrayElementAccessArgumentNew argument, Trace trace) {
		// Only the index argument is examined here.
		Argument indexArgument = argument.getIndexArgument();
		Argument newIndexArgument = tryToReplaceArgument(indexArgument, trace);
		if (newIndexArgument != null) {
			argument.setIndexArgument(newIndexArgument);
		}
		
		return argument;
	}
	
	/**
	 * Maps each of the eight java.lang wrapper type names to its unboxing method signature, for
	 * example java.lang.Double to "doubleValue()".
	 */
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
	
	private HashMap<String, String> _typeToMethod = new HashMap<>();
	private static final BoxedTypesReplacement INSTANCE = new BoxedTypesReplacement();
}
