/*
 * Same check-and-act shape as IAssertionsModifier but without a name: canUpdateAssertion tests a
 * call, and updateAssertion changes its assertions under a progress monitor.
 */
package com.ellelia.xtest.testassist.api.testgen.assertions;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.testassist.api.flow.MethodCall;
import com.ellelia.xtest.testassist.api.testgen.TestCreatorException;

public interface IAssertionsUpdater {
  boolean canUpdateAssertion( MethodCall nextCamp ) throws TestCreatorException;

  void updateAssertion( MethodCall nextCall, IProgressMonitor progressMonitor ) throws TestCreatorException;
}
