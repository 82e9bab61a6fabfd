package com.ellelia.xtest.cpp.api.commandline;

/**
 * Interface representing all possible command line switches.
 */
public interface ICommandLineOption {

  /**
   * A count of -1 from getOptionArgumentsCount means any number of arguments may follow the
   * option.
   */
  public static final int UNLIMITED_ARGUMENTS = -1;
  public static final int NO_ARGUMENTS = 0;
  
  /**
   * Returns the command line option ID
   */
  String getId();

  /**
   * Returns all names of the option.
   */
  String[] getOptionNames();

  /**
   * Returns the number of arguments for option. If multiple arguments are allowed 
   * then -1 is returned.
   */
  int getOptionArgumentsCount();
}
