/*
 * Supplies the display strings that ConditionOperatorFactory.init uses for its four non-binary
 * operators.
 */
package com.ellelia.xtest.flowanalysis.precondition.operator;

public interface IOperatorPresentationProvider {

	public String getThrowPresentation();
	public String getNotThrowPresentation();
	public String getInstanceofPresentation();
	public String getNotInstanceofPresentation();
}
