/*
 * Receives a tested method and reports how many test cases it created.
 */
package com.ellelia.xtest.testassist.api.testgen.actions;

import com.ellelia.xtest.testassist.api.model.IModelMethod;

public interface ITestedMethodAssignable {
  void assignTestedMethod( IModelMethod testedMethod );

  int getNumberOfCreatedTestCases();
}
