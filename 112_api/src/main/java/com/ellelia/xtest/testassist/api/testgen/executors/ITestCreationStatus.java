/*
 * Declares one callback that records a generated test method against the method it tests.
 */
package com.ellelia.xtest.testassist.api.testgen.executors;

import com.ellelia.xtest.testassist.api.model.IModelMethod;
import com.ellelia.xtest.testassist.api.model.ModelException;

public interface ITestCreationStatus {

  /**
   * Implementations may throw ModelException.
   */
  public void registerTestCase( IModelMethod test, IModelMethod sut ) throws ModelException;
}
