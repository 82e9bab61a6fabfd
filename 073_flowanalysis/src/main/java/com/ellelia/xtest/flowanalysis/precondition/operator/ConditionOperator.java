/*
 * Base for condition operators: it holds a presentation string and an invert contract, and
 * subclasses decide whether getPresentation pads the string.
 */
package com.ellelia.xtest.flowanalysis.precondition.operator;

public abstract class ConditionOperator {

	public ConditionOperator(String presentation) {
		_sPresentation = presentation;
	}
	
	public abstract ConditionOperator invert();
	
	public String getPresentation() {
		// With padding, "==" becomes " == "; without it, the raw string is returned.
		return shouldAppendSpaceToPresentation() ? getPresentationWithSpace() : _sPresentation;
	}
	
	protected boolean shouldAppendSpaceToPresentation() {
		return true;
	}

	private String getPresentationWithSpace() {
		StringBuilder sb = new StringBuilder();
		sb.append(" ").append(_sPresentation).append(" ");
		return sb.toString();
	}
	
	@Override
	public String toString() {
		return getPresentation();
	}
	
	private String _sPresentation;
	
}
