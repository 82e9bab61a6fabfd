/*
 * Wraps a StringConstant as a precondition argument, rendering it in double quotes and dispatching
 * to the visitor's string case. Equality and hashing defer to the wrapped constant, and cloning
 * returns the same instance since the field is never reassigned.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.consts;

import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;

import java.util.IdentityHashMap;

public class StringConstantArgument extends ConstArgument {

	private StringConstant _constant;

	public StringConstantArgument( StringConstant constant ) {
		super( constant.getType() );
		_constant = constant;
	}

	@Override
	public StringConstantArgument createCloneObject(IdentityHashMap cloneMap) {
		return this;
	}

	@Override
	public String getKind() {
		return "StringConstant";
	}

	@Override
	public String getPresentation() {
		// The text goes between the quotes exactly as getStringValue returns it, so abc becomes
		// "abc", and getName in ConstArgument yields the quoted form too.
		final StringBuilder result = new StringBuilder();
		result.append( "\"" );
		result.append( _constant.getStringValue() );
		result.append( "\"" );

		return result.toString();
	}

	@Override
	public void accept( IArgumentVisitor visitor ) {
		visitor.visitStringConstantArgument( this );
	}

	@Override
	public int hashCode() {
		return _constant.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof StringConstantArgument)) return false;
		StringConstantArgument other = (StringConstantArgument)obj;
		return other._constant.equals(_constant);
	}
}
