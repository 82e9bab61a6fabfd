/*
 * Declares the single -gtest option under an ID equal to this class's name;
 * GoogleTestScopeComputer looks up that option's arguments by OPT_GTEST and ID and uses the first
 * argument as an XML file path.
 */
package com.ellelia.xtest.cpp.scope.googletest;

import com.ellelia.xtest.cpp.api.commandline.ICommandLineContributor;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineOption;
import com.ellelia.xtest.cpp.util.commandline.CommandLineOption;

public class CommandLineContributor implements ICommandLineContributor {

  public String getContributorId() {
    return ID;
  }

  public ICommandLineOption[] getOptions() {
    return CLI_OPTIONS;
  }

  public static final String ID = CommandLineContributor.class.getName();

  public static final String OPT_GTEST = "-gtest";

  private static final ICommandLineOption[] CLI_OPTIONS = new ICommandLineOption[] {

    new CommandLineOption( new String[] { OPT_GTEST }, 1 )

  };

}
