package com.ellelia.xtest.cpp.util;

/**
 * The context for getting or setting the exit code used at the end of the CppTest engine run.
 * 
 */
public interface IExitCodeServiceContext
{
  /**
   * Returns the exit code to be returned by the CppTest engine after the execution is finished
   * @return the exit code value to be returned by the CppTest engine
   */
  int getExitCode();

  /**
   * Sets the exit code that should be used by the CppTest engine at the end of the execution
   * @param iExitCode
   *          the exit code value
   */
  void setExitCode( int iExitCode );
}
