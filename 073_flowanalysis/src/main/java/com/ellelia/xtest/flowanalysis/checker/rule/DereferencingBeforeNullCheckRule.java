/*
 * Base for rules that report a value dereferenced before it is null-checked. It extends the
 * unreachable-code rule base, so it inherits that base's tracked-variable message and
 * visibility-threshold parameters, and it supplies its own message texts.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.Messages;

public abstract class DereferencingBeforeNullCheckRule extends UnreachableCodeRule {
	
	protected DereferencingBeforeNullCheckRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
		super( sAnalyzerId, ruleDescription );
	}

	@Override
	public String getDefaultPointMessage() {
		return Messages.DereferenceBeforeNullCheck_POINT;
	}
	
	@Override
	public String[] getErrorMessagePatterns() {
		return new String[] { Messages.DereferenceBeforeNullCheck_MESSAGE };
	}
	
	@Override
	public final String getDefaultCauseMessage() {
		return Messages.DereferenceBeforeNullCheck_DEREFERENCE_POINT;
	}
	
	/**
	 * Returns false, so violation validation is off for each subclass that does not override this.
	 */
	@Override
	public boolean usesViolationValidation() {
		return false;
	}

}
