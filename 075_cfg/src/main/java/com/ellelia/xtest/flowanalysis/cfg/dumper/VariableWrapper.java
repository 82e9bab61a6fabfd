/*
 * Wraps a simple l-value together with a replacement value (the "decorated" expression), which
 * starts as the variable itself and can later be set to a constant or another wrapper. Type, id,
 * null-ness, visitor dispatch, equality and hashing all go to the decorated value, while the
 * original variable is kept for display, serialization and unwrapping. The static unwrap helpers
 * use visitors to put the original variables back inside array accesses, pointer dereferences and
 * field accesses, writing into those expressions in place. Method calls, and in unwrap also
 * operator expressions and value providers, throw IllegalStateException.
 */
package com.ellelia.xtest.flowanalysis.cfg.dumper;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.USimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.LValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.OperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.AbstractExpressionVisitor;
import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;

/**
 * Wraps a variable together with the value it may be replaced with.
 * When expressions are simplified, the wrapped variables are
 * "unwrapped" back to the original variables.
 * <p>
 * Here is a more detailed list of what should be considered for
 * replacement:
 * <ul>
 * <li>Constants (such as 12, true etc.);
 * <li><code>const</code> variables (which are assigned once on
 * initialization);
 * <li>variables with single definition;
 * </ul>
 * <p>
 * It is important to underline that substitution of the initializing
 * value MUST NOT violate the C++ semantics.
 */
final public class VariableWrapper extends LValue {

	private static final long serialVersionUID = 8504144030605277906L;

	private final ISimpleLValue _originalVariable;
	/**
	 * Changed only by setDecorated, and only to a Constant or a VariableWrapper.
	 */
	private ITyped _decorated;
	
	/**
	 * Keys shared by processExpression and the reader constructor; the two must use the same
	 * names.
	 */
	private static final String _ORIG = "orig";//$NON-NLS-1$
	private static final String _DECORATED = "decorated";//$NON-NLS-1$

	public VariableWrapper(ICfgReadProcessor reader){
		// The casts throw ClassCastException if the stored expressions are not of these types.
		_originalVariable = (ISimpleLValue)reader.readExpression(_ORIG);
		_decorated = (ITyped)reader.readExpression(_DECORATED);
	}
	
	/**
	 * The variable is both original and decorated, so toString prints just the variable until
	 * setDecorated replaces the value.
	 */
	public VariableWrapper(ISimpleLValue decorated){
		_originalVariable = decorated;
		_decorated = decorated;
	}
	
	/**
	 * After setDecorated, this and the delegating methods below answer for the replacement value,
	 * not the original variable.
	 */
	@Override
	public boolean mayRepresentNull(){
		return _decorated.mayRepresentNull();
	}

	@Override
	public void visitParentLValues(ILValueVisitor visitor){
		_decorated.visitParentLValues(visitor);
	}

	@Override
	public int getId(){
		return _decorated.getId();
	}
	
	@Override
	public IModelGeneralType getType(){
		return _decorated.getType();
	}
	
	@Override
	public boolean equals(final Object obj){
		if(obj == null){
			return false;
		}
		// Exact class match, comparing only decorated values: two wrappers of different variables
		// holding an equal constant are equal, consistent with hashCode.
		if(VariableWrapper.class == obj.getClass()){
			return _decorated.equals(((VariableWrapper)obj)._decorated);
		}
		return false;
	}

	@Override
	public int hashCode(){
		return _decorated.hashCode();
	}

	@Override
	public String toString(){
		// If the original prints "x" and the decorated value prints "6", the result is "x(value =
		// 6)".
		if(_originalVariable.equals(_decorated)) return _originalVariable.toString();
		StringBuilder buffer = new StringBuilder(_originalVariable.toString());
		buffer.append('(');
		buffer.append("value = ");//$NON-NLS-1$
		buffer.append(_decorated);
		buffer.append(')');
		return buffer.toString();
	}

	@Override
	public void accept(final IExpressionVisitor visitor){
		// Visitors see the decorated value, never the wrapper, so unwrap called on a wrapper works
		// on its value; unwrapLValue swaps in the original first.
		_decorated.accept(visitor);
	}
	
	public ISimpleLValue getOriginalVariable() {
		return _originalVariable;
	}
	
	public void setDecorated(ITyped decorated) {
		// Any other kind of value is silently ignored.
		if(decorated instanceof Constant) {
			_decorated = decorated;
		} else if(decorated instanceof VariableWrapper) {
			// avoid creating a cycle of wrappers
			if(!isReachable((VariableWrapper)decorated, this)) {
				_decorated = decorated;
			}
		}
	}

	public static IExpression unwrapDefiningExpression(final IExpression originalExpression) {
		final IExpression[] result = new IExpression[1];
		originalExpression.accept(new AbstractExpressionVisitor() {
			@Override
			public void visitIValueProvider(final IValueProvider valueProvider) {
				result[0] = valueProvider;
			}

			@Override
			public void visitIMethodCall(final IMethodCall methodCall) {
				throw new IllegalStateException();
			}

			@Override
			public void visitISimpleExpression(final ISimpleExpression simpleExpression) {
				result[0] = VariableWrapper.unwrap(simpleExpression);
			}

			@Override
			public void visitOperatorExpression(final OperatorExpression expression) {
				// The unwrapped operands are written back into the array returned by getValues,
				// and the same expression object is returned.
				final ISimpleExpression[] values = expression.getValues();
				for(int i = 0; i < values.length; ++i) {
					values[i] = VariableWrapper.unwrap(values[i]);
				}
				result[0] = expression;
			}
		});
		return result[0];
	}

	public static ISimpleExpression unwrap(final ISimpleExpression originalExpression) {
		if(originalExpression == null){
			return null;
		}
		final ISimpleExpression[] result = new ISimpleExpression[1];
		originalExpression.accept(new AbstractExpressionVisitor() {
			@Override
			public void visitOperatorExpression(final OperatorExpression operatorExpression) {
				throw new IllegalStateException();
			}

			@Override
			public void visit(final ArrayElementAccess arrayElementAccess) {
				// Recursion through unwrapLValue reaches nested l-values such as a field of an
				// array element.
				arrayElementAccess.setArray(VariableWrapper.unwrapLValue(arrayElementAccess.getArray()));
				arrayElementAccess.setIndex((ITyped)VariableWrapper.unwrap(arrayElementAccess.getIndex()));
				result[0] = arrayElementAccess;
			}

			@Override
			public void visit(final PointerDeref pointerDeref) {
				pointerDeref.setPointer(VariableWrapper.unwrapLValue(pointerDeref.getPointer()));
				result[0] = pointerDeref;
			}

			@Override
			public void visit(final FieldAccess fieldAccess) {
				fieldAccess.setParent(VariableWrapper.unwrapLValue(fieldAccess.getParent()));
				result[0] = fieldAccess;
			}

			@Override
			public void visitISimpleExpression(final ISimpleExpression simpleExpression) {
				result[0] = simpleExpression;
			}

			@Override
			public void visitIMethodCall(final IMethodCall methodCall) {
				throw new IllegalStateException();
			}

			@Override
			public void visitIValueProvider(final IValueProvider valueProvider) {
				throw new IllegalStateException();
			}
		});
		return result[0];
	}
	/**
	 * Empty input returns the shared USimpleExpression.EMPTY; otherwise a new array holds the
	 * unwrapped entries, with null entries staying null.
	 */
	public static ISimpleExpression[] unwrapAll(final ISimpleExpression[] expressions) {
		if(expressions.length == 0) {
			return USimpleExpression.EMPTY;
		}
		final ISimpleExpression[] result = new ISimpleExpression[expressions.length];
		for(int i = 0; i < expressions.length; ++i) {
			result[i] = unwrap(expressions[i]);
		}
		return result;
	}

	/**
	 * A primitive or pointer type with <code>const</code> and without <code>volatile</code>
	 * qualifier can be unwrapped.
	 * <p>
	 * <b>Examples:</b> <code><pre>
	 * const int i = 6;
	 * static bool x = false;
	 * if (x == true)
	 *     {x = true;}
	 * ...
	 * if (i == 6) { ... } // can be unwrapped to const true
	 * </pre></code>
	 *
	 * @param type
	 *        the type to be checked.
	 * @return <code>true</code> if the given type can be unwrapped, <code>false</code> otherwise.
	 */
	public static boolean canBeReplaced(final IModelGeneralType type) {
		// const int is replaceable, const volatile int is not, and a non-primitive, non-pointer
		// type is not even when const.
		if(!type.isPrimitive() && !type.isPointer()){
			return false;
		}
		return UModelGeneralType.isConst(type) && !UModelGeneralType.isVolatile(type);
	}

	public static ILValue unwrapLValue(ILValue lvalue){
		// Only the outer wrapper is swapped for its original; unwrap then rewrites the inner
		// parts.
		if(lvalue instanceof VariableWrapper){
			lvalue = ((VariableWrapper) lvalue)._originalVariable;
		}
		return (ILValue) unwrap(lvalue);
	}
	
	@Override
	public void processExpression(ICfgProcessor writer) {
		writer.processExpr(_originalVariable, _ORIG);
		writer.processExpr(_decorated, _DECORATED);
	}

	/**
	 * Follows the decorated chain using equals; the loop ends on reaching a non-wrapper, as
	 * setDecorated refuses any link that would close a cycle.
	 */
	private static boolean isReachable(VariableWrapper source, VariableWrapper target) {
		if(source.equals(target)) {
			return true;
		}
		while(source._decorated instanceof VariableWrapper) {
			source = (VariableWrapper)source._decorated;
			if(source.equals(target)) {
				return true;
			}
		}
		return false;
	}
}
