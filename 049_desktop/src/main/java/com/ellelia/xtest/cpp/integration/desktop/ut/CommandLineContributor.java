/*
 * Contributes a single command-line option, -desktoplog, under an id equal to this class's fully
 * qualified name. getOptions returns one shared static array as is.
 */
package com.ellelia.xtest.cpp.integration.desktop.ut;

import com.ellelia.xtest.cpp.api.commandline.ICommandLineContributor;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineOption;
import com.ellelia.xtest.cpp.util.commandline.CommandLineOption;

public class CommandLineContributor implements ICommandLineContributor {

  public final static String ID = CommandLineContributor.class.getName();

  public final static String OPT_DESKTOPLOG = "-desktoplog"; //$NON-NLS-1$


  /**
   * @see com.ellelia.xtest.cpp.api.commandline.ICommandLineContributor#getContributorId()
   */
  @Override
  public String getContributorId() {
    return ID;
  }


  /**
   * @see com.ellelia.xtest.cpp.api.commandline.ICommandLineContributor#getOptions()
   */
  @Override
  public ICommandLineOption[] getOptions() {
    return CLI_OPTIONS;
  }

  /**
   * Every caller gets this same array instance, so changing an element changes it for all callers.
   */
  private static final ICommandLineOption[] CLI_OPTIONS = {new CommandLineOption( new String[]{ OPT_DESKTOPLOG }, 1 )
                                                           };

}
