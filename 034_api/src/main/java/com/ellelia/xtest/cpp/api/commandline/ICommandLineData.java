package com.ellelia.xtest.cpp.api.commandline;

import java.util.Collection;
import java.util.List;

/**
 * Interface representing parsed command line. It makes possible community 
 * contributed testsuite processors to easily access command line argument 
 * without violating the rule when only one processor can handle to given 
 * command line argument. 
 */
public interface ICommandLineData {

  /**
   * Checks if command line data contains given option
   * 
   * @param contributorId the id of contributor requesting this information
   * @param optionName name of the option
   * @return true - if command line contains given configuration, false 
   * otherwise 
   */
  boolean hasOption(String contributorId, String optionName);

  /**
   * Gets all arguments for given option
   * 
   * @param contributorId the id of contributor requesting this information
   * @param optionName name of the option
   * @return list containing the option arguments
   */
  List<String[]> getOptionArguments(String contributorId, String optionName);

  /**
   * Returns unhandled input arguments
   */
  Collection<String> getUnhandledInputArguments();

  /**
   * Adds the input argument to the set of handled ones.
   */
  void addHandledInputArgument(String inputArgument);   
}
