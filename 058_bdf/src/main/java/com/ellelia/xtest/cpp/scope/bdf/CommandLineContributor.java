/*
 * Registers a single command-line option, -bdf, under this contributor's ID.
 */
package com.ellelia.xtest.cpp.scope.bdf;

import com.ellelia.xtest.cpp.api.commandline.ICommandLineContributor;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineOption;
import com.ellelia.xtest.cpp.util.commandline.CommandLineOption;

public class CommandLineContributor implements ICommandLineContributor
{

  public CommandLineContributor()
  {
  }

  public String getContributorId()
  {
    // ID is the fully qualified class name, so renaming or moving the class changes it.
    return ID;
  }

  public ICommandLineOption[] getOptions()
  {
    // The same static array is returned on every call, so a caller that changes an element changes
    // it for all callers.
    return CLI_OPTIONS;
  }

  //-----------------------------------------------------------------------------

  /** Unique ID of this contributor */
  public static final String ID = CommandLineContributor.class.getName();

  /** Specify the BDF file as input */
  public static final String OPT_INPUT_BDF = "-bdf";

  private static final ICommandLineOption[] CLI_OPTIONS = 
  {
      new CommandLineOption( new String[]{ OPT_INPUT_BDF }, 1 ) 
  };

}
