package com.ellelia.xtest.cpp.api.commandline;

/**
 * Interface for registering custom command line keys with test suite command 
 * line processor.
 */
public interface ICommandLineContributor {
  
  /**
   * Returns available options
   */
  ICommandLineOption[] getOptions();
  
  /**
   * Returns id describing contributor.
   */
  String getContributorId();
}
