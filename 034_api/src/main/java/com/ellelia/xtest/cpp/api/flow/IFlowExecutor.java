package com.ellelia.xtest.cpp.api.flow;

/**
 * Custom testsuite flow implementation.
 */
public interface IFlowExecutor {

  /**
   * Executes the flow
   * 
   * @param args arguments passed as command line
   * 
   * @return exit code describing the result of operation
   */
  int executeFlow(String[] args);
}
