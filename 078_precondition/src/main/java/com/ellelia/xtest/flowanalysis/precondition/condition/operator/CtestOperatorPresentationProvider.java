/*
 * Supplies the four non-binary operator labels as spelled-out phrases. With the default padding, a
 * condition reads like "a is instance of B".
 */
package com.ellelia.xtest.flowanalysis.precondition.condition.operator;

public class CtestOperatorPresentationProvider implements IOperatorPresentationProvider {

  public String getThrowPresentation() {
    return "throws";
  }

  public String getNotThrowPresentation() {
    return "does not throw";
  }

  public String getInstanceofPresentation() {
    return "is instance of";
  }

  public String getNotInstanceofPresentation() {
    return "is not instance of";
  }
}
