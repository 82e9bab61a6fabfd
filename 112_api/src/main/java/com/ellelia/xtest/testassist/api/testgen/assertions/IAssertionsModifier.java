/*
 * Named check-then-apply change to the assertions at a method call: canModifyAssertion tests the
 * call, and modifyAssertion acts on it under a progress monitor.
 */
package com.ellelia.xtest.testassist.api.testgen.assertions;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.testassist.api.flow.MethodCall;
import com.ellelia.xtest.testassist.api.testgen.TestCreatorException;

public interface IAssertionsModifier {
  boolean canModifyAssertion( MethodCall nextCamp ) throws TestCreatorException;

  void modifyAssertion( MethodCall nextCall, IProgressMonitor progressMonitor ) throws TestCreatorException;

  String name();
}
