/*
 * Supplies compact, code-like presentations, marking the negated throw and instanceof operators
 * with a leading "!".
 */
package com.ellelia.xtest.flowanalysis.precondition.operator;

public class DefaultOperatorPresentationProvider implements IOperatorPresentationProvider {

	@Override
	public String getThrowPresentation() {
		return "throw";
	}

	@Override
	public String getNotThrowPresentation() {
		return "!throw";
	}

	@Override
	public String getInstanceofPresentation() {
		return "instanceof";
	}

	@Override
	public String getNotInstanceofPresentation() {
		return "!instanceof";
	}

}
