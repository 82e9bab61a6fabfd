/*
 * Supplies symbolic labels for the same four operators, marking the negated forms with a leading
 * "!".
 */
package com.ellelia.xtest.flowanalysis.precondition.condition.operator;

public class DefaultOperatorPresentationProvider implements IOperatorPresentationProvider {

  public String getThrowPresentation() {
    return "throw";
  }

  public String getNotThrowPresentation() {
    return "!throw";
  }

  public String getInstanceofPresentation() {
    return "instanceof";
  }

  public String getNotInstanceofPresentation() {
    return "!instanceof";
  }
}
