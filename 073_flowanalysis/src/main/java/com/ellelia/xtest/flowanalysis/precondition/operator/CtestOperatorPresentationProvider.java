/*
 * Supplies phrase-style presentations, such as "does not throw" and "is instance of", for the
 * throw and instanceof condition operators.
 */
package com.ellelia.xtest.flowanalysis.precondition.operator;

public class CtestOperatorPresentationProvider implements IOperatorPresentationProvider {

	@Override
	public String getThrowPresentation() {
		return "throws";
	}

	@Override
	public String getNotThrowPresentation() {
		return "does not throw";
	}

	@Override
	public String getInstanceofPresentation() {
		return "is instance of";
	}

	@Override
	public String getNotInstanceofPresentation() {
		return "is not instance of";
	}

}
