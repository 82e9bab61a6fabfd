/*
 * Creates assertions in two ways. One takes a changed object state and the call after it, giving
 * assertions bound to that state. The other takes a tested method with expected and actual value
 * strings, giving plain assertions. Only the second declares ModelException.
 */
package com.ellelia.xtest.testassist.api.testgen.assertions;

import com.ellelia.xtest.testassist.api.flow.MethodCall;
import com.ellelia.xtest.testassist.api.model.IModelMethod;
import com.ellelia.xtest.testassist.api.model.ModelException;
import com.ellelia.xtest.testassist.api.objectstate.AbstractObjectStateNode;
import com.ellelia.xtest.testassist.api.testgen.ITestGenerationContext;

import java.util.List;

public interface IAssertionsGenerator {

  /**
   * Apply a pre-conditions pattern processor to simplify assertion code.
   */
  List<IAssertionOnState> generateAssertions( AbstractObjectStateNode changedState,
                                              MethodCall nextCall );

  /**
   * Pre-conditions are not applied then.
   */
  List<IAssertion> generateAssertions( IModelMethod testedMethod,
                                       String expectedValue,
                                       String actualValue,
                                       ITestGenerationContext testGenerationContext ) throws ModelException;

}
