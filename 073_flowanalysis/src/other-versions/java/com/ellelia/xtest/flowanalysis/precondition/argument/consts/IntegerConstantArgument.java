/*
 * Wraps an IntegerConstant as a precondition argument holding a BigInteger, with an int shortcut
 * for callers that need a primitive. It renders the value in decimal, dispatches to the visitor's
 * integer case, and bases equality and hashing on the wrapped constant. Cloning returns the same
 * instance.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.consts;

import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;

import java.math.BigInteger;
import java.util.IdentityHashMap;
import java.util.Objects;

/**
 * Integer constant representation.
 */
public class IntegerConstantArgument extends ConstArgument {

	private IntegerConstant _constant;

	public IntegerConstantArgument( IntegerConstant constant ) {
		super( constant.getType() );
		_constant = constant;
	}

	public BigInteger getValue() {
		return _constant.getValue();
	}

	/**
	 * BigInteger.intValue keeps only the low 32 bits, so 4294967301 (2^32 + 5) yields 5; check the
	 * range through getValue when that matters.
	 */
	public int intValue() {
		return _constant.getValue().intValue();
	}

	@Override
	public IntegerConstantArgument createCloneObject(IdentityHashMap cloneMap) {
		return this;
	}

	@Override
	public String getKind() {
		return "IntegerConstant";
	}

	@Override
	public String getPresentation() {
		// Printed from the full BigInteger, matching what getValue returns.
		return _constant.getValue().toString();
	}

	@Override
	public void accept( IArgumentVisitor visitor ) {
		visitor.visitIntegerConstantArgument( this );
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(_constant);
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof  IntegerConstantArgument)) return false;
		IntegerConstantArgument other = (IntegerConstantArgument)obj;
		return other._constant.equals(_constant);
	}
}
