/*
 * Shared base for constant arguments. It stores the type each subclass constructor passes in and
 * answers the variable-related queries as a constant would: no contained arguments, no lvalues and
 * no variable descriptions.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.consts;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.TypedArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableArgument;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.Collections;
import java.util.Set;

abstract public class ConstArgument extends TypedArgument {

	private IModelGeneralType _type;

	public ConstArgument( IModelGeneralType type ) {
		_type = type;
	}

	@Override
	public String getVariableDescriptionType() {
		return getType().getName();
	}

	@Override
	public IModelGeneralType getType() {
		return _type;
	}

	@Override
	public boolean isCorrect() {
		return true;
	}

	/**
	 * A constant holds no sub-arguments, so nothing is contained whatever considerNullPointers
	 * says.
	 */
	@Override
	public boolean contains( Argument arg, boolean considerNullPointers ) {
		return false;
	}

	@Override
	public boolean contains( ILValue lvalue ) {
		return false;
	}

	@Override
	public Set<VariableArgument> collectVarDescArguments() {
		return Collections.emptySet();
	}

	/**
	 * The name is the presentation, so an integer constant 42 is named 42 and a string constant
	 * keeps its surrounding quotes.
	 */
	@Override
	public String getName() {
		return getPresentation();
	}
}
