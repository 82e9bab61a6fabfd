/*
 * Runs one test creation request for a tested class and a list of methods, reporting progress to a
 * monitor; failures surface as TestAssistException, the only checked exception declared.
 */
package com.ellelia.xtest.testassist.api.testgen.executors;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.testassist.api.TestAssistException;
import com.ellelia.xtest.testassist.api.model.IModelMethod;
import com.ellelia.xtest.testassist.api.model.IModelUnit;
import com.ellelia.xtest.testassist.api.testgen.ITestCreationRequest;

import java.util.List;

public interface ITestCreationRequestExecutor {
  void execute( ITestCreationRequest request,
                IModelUnit testedClass,
                List<? extends IModelMethod> methods,
                IProgressMonitor progressMonitor ) throws TestAssistException;
}
