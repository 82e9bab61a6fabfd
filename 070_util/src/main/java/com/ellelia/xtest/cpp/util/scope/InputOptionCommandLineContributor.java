/*
 * Contributes the "-input" command-line option by returning one fixed option array and an
 * identifier equal to this class's fully qualified name.
 */
package com.ellelia.xtest.cpp.util.scope;

import com.ellelia.xtest.cpp.api.commandline.ICommandLineContributor;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineOption;
import com.ellelia.xtest.cpp.util.commandline.CommandLineOption;

/**
 * Defines the "-input" option for the command line.
 */
public class InputOptionCommandLineContributor implements ICommandLineContributor
{
  /*-------------------------------------------------------------------------*/
  
  public static final String ID = InputOptionCommandLineContributor.class.getName();
  
  /*-------------------------------------------------------------------------*/
  
  public static final String OPT_INPUT = "-input";

  /**
   * One option with a single name; the array is built once, and the same instance is returned on
   * every getOptions call, so all callers share it.
   */
  private static final ICommandLineOption[] CLI_OPTIONS = new ICommandLineOption[]{
    new CommandLineOption( new String[]{OPT_INPUT}, 1 )
  };
  
  /*-------------------------------------------------------------------------*/
  
  public InputOptionCommandLineContributor()
  {
    // nothing to initialize
  }
  
  /*-------------------------------------------------------------------------*/
  
  @Override
  public String getContributorId()
  {
    // Because the identifier is taken from the class itself, it follows any rename of this class.
    return ID;
  }

  /*-------------------------------------------------------------------------*/
  
  @Override
  public ICommandLineOption[] getOptions()
  {
    return CLI_OPTIONS;
  }

  /*-------------------------------------------------------------------------*/
  
}
