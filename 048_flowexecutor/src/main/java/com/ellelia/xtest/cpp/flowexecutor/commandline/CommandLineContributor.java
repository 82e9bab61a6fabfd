/*
 * Declares the flow executor's command-line options and hands them to the parser under this
 * class's name as contributor id. CommandLineHelper collects contributors like this one through
 * ServiceUtil, indexes every alias of each option, and stores the parsed values under the
 * contributor id. Code such as TestConfigHelper therefore queries a value by passing an OPT_
 * constant together with ID.
 */
package com.ellelia.xtest.cpp.flowexecutor.commandline;

import com.ellelia.xtest.cpp.api.commandline.ICommandLineContributor;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineOption;
import com.ellelia.xtest.cpp.util.commandline.CommandLineOption;

public class CommandLineContributor
    implements
    ICommandLineContributor {

  /**
   * Command line options.
   */
  public static final String OPT_CLEAN                   = "-clean";

  public static final String OPT_SETTINGS                 = "-settings";
  
  public static final String OPT_PROPERTY                 = "-property";

  public static final String OPT_RESOURCE                 = "-resource";

  public static final String OPT_INCLUDE                 = "-include";

  public static final String OPT_EXCLUDE                 = "-exclude";

  public static final String OPT_MODULE                  = "-module";

  public static final String OPT_REPORT                  = "-report";

  public static final String OPT_PSRC                    = "-psrc";

  public static final String OPT_SHOWDETAILS             = "-showdetails";

  public static final String OPT_QUIET                   = "-quiet";

  public static final String OPT_SHOW_SETTINGS           = "-showsettings";

  public static final String OPT_SHOW_SETTINGS_RESOLVED  = "-showsettingsresolved";

  public static final String OPT_PUBLISH                 = "-publish";

  public static final String OPT_DETECT_COMPILER         = "-detectcompiler";

  public static final String OPT_LIST_COMPILERS          = "-listcompilers";

  public static final String OPT_COMPILER                = "-compiler";

  public static final String OPT_CONFIG                  = "-config";

  /** List full URL of all available test configurations */
  public static final String OPT_LIST_CONFIGS            = "-listconfigs";
  
  public static final String OPT_ENCODE_PASSWORD         = "-encodepass";
  
  public static final String OPT_MACHINE_ID              = "-machineid";

  public static final String OPT_FAIL                    = "-fail";
  
  public static final String OPT_CHECK_LICENSE           = "-checklicense";

  /**
   * The command line contributor ID.
   */
  public static final String ID                          = CommandLineContributor.class.getName();

  /**
   * Each entry lists an option's accepted names, then how many following arguments it takes: 1
   * uses the next argument as its value, and 0 makes the option a flag. Aliases such as
   * -localsettings and -ls resolve to the same option as -settings. The parser lowercases user
   * input and strips underscores, dashes and dots before an exact lookup, so names here must
   * already be in that form; -show_settings, for example, matches -showsettings. A constant with
   * no entry here is not recognised by the parser.
   */
  private static final ICommandLineOption[] CLI_OPTIONS  = new ICommandLineOption[]{
      new CommandLineOption(new String[]{ OPT_SETTINGS, "-localsettings", "-ls" }, 1),
      new CommandLineOption(new String[]{ OPT_PROPERTY }, 1),
      new CommandLineOption(new String[]{ OPT_RESOURCE }, 1),
      new CommandLineOption(new String[]{ OPT_INCLUDE }, 1),
      new CommandLineOption(new String[]{ OPT_EXCLUDE }, 1),
      new CommandLineOption(new String[]{ OPT_MODULE }, 1),
      new CommandLineOption(new String[]{ OPT_REPORT }, 1),
      new CommandLineOption(new String[]{ OPT_PSRC }, 1),
      new CommandLineOption(new String[]{ OPT_DETECT_COMPILER }, 1),
      new CommandLineOption(new String[]{ OPT_COMPILER }, 1),
      new CommandLineOption(new String[]{ OPT_CONFIG }, 1),
      new CommandLineOption(new String[]{ OPT_LIST_COMPILERS }, 0),
      new CommandLineOption(new String[]{ OPT_SHOWDETAILS, "-verbose" }, 0),
      new CommandLineOption(new String[]{ OPT_QUIET }, 0),
      new CommandLineOption(new String[]{ OPT_SHOW_SETTINGS }, 0),
      new CommandLineOption(new String[]{ OPT_SHOW_SETTINGS_RESOLVED }, 0),
      new CommandLineOption(new String[]{ OPT_PUBLISH }, 0),
      new CommandLineOption(new String[]{ OPT_LIST_CONFIGS }, 0),
      new CommandLineOption(new String[]{ OPT_ENCODE_PASSWORD }, 1),
      new CommandLineOption(new String[]{ OPT_CLEAN }, 0),
      new CommandLineOption(new String[]{ OPT_MACHINE_ID }, 0),
      new CommandLineOption(new String[]{ OPT_FAIL }, 0),
      new CommandLineOption(new String[]{ OPT_CHECK_LICENSE }, 1),
  };

  @Override
  public ICommandLineOption[] getOptions() {
    // Returns the shared array itself, not a copy.
    return CLI_OPTIONS;
  }

  @Override
  public String getContributorId() {
    // Must be unique among contributors, because the parser keeps only the first contributor it
    // sees for a given id.
    return ID;
  }

}
