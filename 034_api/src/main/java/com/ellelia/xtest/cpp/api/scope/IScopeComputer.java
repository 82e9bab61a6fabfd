package com.ellelia.xtest.cpp.api.scope;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineData;
import com.ellelia.xtest.results.api.IResultsServiceContext;

/**
 * Interface describing contract for scope computer used in C/C++ Testsuite.
 * It's responsibility is to compute which files needs to be analyzed and what 
 * 'dependencies' (that is header files) needs to be taken into account during
 * analysis. 
 */
public interface IScopeComputer {

  /**
   * Computes testable input scope 
   * 
   * @param commandLineData test suite command line data 
   * @param serviceContext test suite context
   * @return computed testable input scope
   * @throws ScopeComputationException in case of error during scope computation
   */
  Iterable<ITestableInput> computeScope(ICommandLineData commandLineData, IResultsServiceContext serviceContext) throws ScopeComputationException;  
}
