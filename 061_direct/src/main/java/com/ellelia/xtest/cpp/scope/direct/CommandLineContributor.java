package com.ellelia.xtest.cpp.scope.direct;

import com.ellelia.xtest.cpp.api.commandline.ICommandLineContributor;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineOption;
import com.ellelia.xtest.cpp.util.commandline.CommandLineOption;

/**
 * Contributor of direct mode related command line options.
 */
public class CommandLineContributor implements ICommandLineContributor {

  /** Contributor ID */
  public static final String ID = CommandLineContributor.class.getName();

  /**
   * The option is the bare "--" token, so everything after it on the command line is taken as the
   * compiler command to analyze.
   */
  public static final String OPT_DIRECT = "--"; //$NON-NLS-1$

  /** The accepted CLI options. */
  private static final ICommandLineOption[] CLI_OPTIONS = {

      /** Direct command data option. */
      new CommandLineOption( new String[]{OPT_DIRECT}, -1 )
  };

  /**
   * Returns the contributor ID.
   */
  @Override
  public String getContributorId() {
    return ID;
  }

  /**
   * @return An array of handled CLI options.
   */
  @Override
  public ICommandLineOption[] getOptions() {
    // The same shared array is returned on every call, so callers must not modify its elements.
    return CLI_OPTIONS;
  }
}
