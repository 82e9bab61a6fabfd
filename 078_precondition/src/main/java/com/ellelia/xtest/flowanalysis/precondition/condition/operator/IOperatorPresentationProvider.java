/*
 * Source of the labels for the throw and instanceof operators and their negations, read once by
 * ConditionOperatorFactory.init.
 */
package com.ellelia.xtest.flowanalysis.precondition.condition.operator;

public interface IOperatorPresentationProvider {
  String getThrowPresentation();

  String getNotThrowPresentation();

  String getInstanceofPresentation();

  String getNotInstanceofPresentation();

}
