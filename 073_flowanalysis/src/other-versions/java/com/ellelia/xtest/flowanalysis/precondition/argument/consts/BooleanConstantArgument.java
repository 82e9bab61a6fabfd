/*
 * Wraps a BooleanConstant from the control-flow expression model as a precondition argument. The
 * argument takes its type from the constant, exposes its value, renders it as true or false and
 * dispatches to the visitor's boolean case. Equality and hashing delegate to the wrapped constant,
 * and cloning shares the instance.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.consts;

import com.ellelia.xtest.flowanalysis.cfg.expression.constant.BooleanConstant;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;

import java.util.IdentityHashMap;

public class BooleanConstantArgument extends ConstArgument {

	/**
	 * Never reassigned after construction, which is why createCloneObject can return this and
	 * ignore cloneMap.
	 */
	private BooleanConstant _constant;

	public BooleanConstantArgument( BooleanConstant constant ) {
		super( constant.getType() );
		_constant = constant;
	}

	public boolean getValue() {
		return _constant.getValue();
	}

	@Override
	public BooleanConstantArgument createCloneObject(IdentityHashMap cloneMap) {
		return this;
	}

	@Override
	public String getKind() {
		return "BooleanConstant";
	}

	@Override
	public String getPresentation() {
		return Boolean.toString( _constant.getValue() );
	}

	@Override
	public void accept( IArgumentVisitor visitor ) {
		visitor.visitBooleanConstantArgument( this );
	}

	@Override
	public int hashCode() {
		return _constant.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof BooleanConstantArgument)) return false;
		BooleanConstantArgument other = (BooleanConstantArgument)obj;
		return other._constant.equals(_constant);
	}
}
