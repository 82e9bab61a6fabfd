/*
 * Declares the single command-line option, -coverage, for this coverage scope contributor. Its
 * options are keyed by ID, which CoverageScopeComputer passes when it reads the -coverage
 * arguments back.
 */
package com.ellelia.xtest.cpp.scope.coverage;

import com.ellelia.xtest.cpp.api.commandline.ICommandLineContributor;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineOption;
import com.ellelia.xtest.cpp.util.commandline.CommandLineOption;

/**
 * Contributes the description of the command line arguments.
 */
public class CommandLineContributor implements ICommandLineContributor {

  static public final String ID = CommandLineContributor.class.getName();

  static public final String OPT_INPUT_COVERAGE = "-coverage";

  /**
   * The one registered option. computeScope reads only the first element of each argument array
   * given for it and skips any empty array.
   */
  static private final ICommandLineOption[] CLI_OPTIONS = new ICommandLineOption[] { new CommandLineOption( new String[] { OPT_INPUT_COVERAGE }, 1 ) };

  public String getContributorId() {
    return ID;
  }

  public ICommandLineOption[] getOptions() {
    return CLI_OPTIONS;
  }

}
