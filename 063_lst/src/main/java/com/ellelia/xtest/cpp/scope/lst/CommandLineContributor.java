/*
 * Declares the single -lst option and hands it to the command line framework under an ID built
 * from this class's name; LstFileReader asks for that option's arguments with the same option name
 * and ID.
 */
package com.ellelia.xtest.cpp.scope.lst;

import com.ellelia.xtest.cpp.api.commandline.ICommandLineContributor;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineOption;
import com.ellelia.xtest.cpp.util.commandline.CommandLineOption;

/**
 * Provides the command line options that can be used: <code>-lst /path/to/lst/cm.lst</code>
 */
public class CommandLineContributor implements ICommandLineContributor
{
  /**
   * Derived from the fully qualified class name, so moving or renaming the class changes the ID
   * that option lookups must pass.
   */
  public static final String ID = CommandLineContributor.class.getName();

  public static final String OPT_LST = "-lst";

  private static final ICommandLineOption[] CLI_OPTIONS = { //
                                                           new CommandLineOption( new String[] { OPT_LST },
                                                                                  1 ) };

  @Override
  public String getContributorId()
  {
    return ID;
  }

  @Override
  public ICommandLineOption[] getOptions()
  {
    return CLI_OPTIONS;
  }
}
