/*
 * Gives every constant argument the same fixed answers: no related l-values, no related arguments
 * and no variable descriptions, and its presentation always counts as correct. Subclasses supply
 * only getPresentation, copy and getKind, and getPresentation then also serves as the wrapped
 * presentation and the signature.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.constant;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.precondition.PreconditionException;
import com.ellelia.xtest.flowanalysis.precondition.argument.AbstractBaseArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.IArgument;
import com.ellelia.xtest.flowanalysis.precondition.json.VariableDescription;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The base type for all constant arguments
 * 
 *
 */
public abstract class ConstBaseArgument extends AbstractBaseArgument {
	
	@Override
	public List<ILValue> getRelatedLValues() {
		return Collections.emptyList();
	}
	
	@Override
	public List<IArgument> getRelatedLArguments() {
		return Collections.emptyList();
	}

	@Override
	public boolean presentationIsCorrect() {
		return true;
	}
	
	@Override
	public String getWrapedPresentation() {
		// A constant needs no extra wrapping, so the wrapped form is the same text as the plain
		// presentation.
		return getPresentation();
	}
	
	@Override
	public String getSignature() throws PreconditionException {
		// The signature is the literal text, so two constants with equal values yield equal
		// signatures.
		return getPresentation();
	}
	
	@Override
	public Set<VariableDescription> getVariableDescriptions() {
		return Collections.emptySet();
	}
}
