/*
 * Parses the raw argument vector into option values grouped by contributor. collectArguments
 * gathers the options of every registered contributor and matches each normalized argument against
 * them. It consumes each option's following arguments and stores them in a CommandLineData. It
 * reports unknown or short options on the console and returns null rather than partial data.
 * CommandLineData is queried by contributor id and option id, and keeps -input values in a set
 * that consumers shrink as they handle them.
 */
package com.ellelia.xtest.cpp.flowexecutor.commandline;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineContributor;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineData;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineOption;
import com.ellelia.xtest.cpp.util.Logger;
import com.ellelia.xtest.cpp.util.scope.InputOptionCommandLineContributor;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CommandLineHelper {

  /**
   * Collects arguments and options from input argument vector. Writes out warnings for unknown options or invalid
   * number of arguments.
   *
   * @param asArgs list of arguments to parse
   * @param console console to write problems to
   * @return parsed options or null if parsing fails
   */
  public static ICommandLineData collectArguments( String[] asArgs, IConsole console ) {
    CommandLineData cliData = new CommandLineData();

    List<ICommandLineContributor> cliContributors = ServiceUtil.getServices( ICommandLineContributor.class );
    // Maps each contributor id to a map from every alias to its option. When two contributors
    // report the same id, the first one wins.
    Map<String, Map<String, ICommandLineOption>> contributorsOptions = new HashMap<>();
    for( ICommandLineContributor cliContributor : cliContributors ) {
      if( contributorsOptions.containsKey( cliContributor.getContributorId() ) ) {
        // ignore duplicates
        continue;
      }
      Map<String, ICommandLineOption> allOptions = new HashMap<>();
      for( ICommandLineOption comandLineOption : cliContributor.getOptions() ) {
        for( String sOptionName : comandLineOption.getOptionNames() ) {
          allOptions.put( sOptionName, comandLineOption );
        }
      }
      contributorsOptions.put( cliContributor.getContributorId(), allOptions );
    }

    boolean bContainsUnknownOptions = false;
    boolean bContainsDesktopOptions = false;
    // An argument not consumed as an option value must be an option name. A bare word such as
    // foo.cpp in that position is reported as unknown, unless some contributor declares it as a
    // name.
    for( int i = 0; i < asArgs.length; i++ ) {
      String sArg = asArgs[i];
      String sNormalizedArg = normalizeOption( sArg );
      boolean bDesktopOption = false;
      // The desktop list is checked against the lowercased raw argument, not the normalized one,
      // and only decides which message is shown.
      if( _DESKTOP_OPTIONS.contains( sArg.toLowerCase() ) ) {
        bDesktopOption = true;
        bContainsDesktopOptions = true;
      }
      List<String> optionArguments = null;
      int consumedArgumentsCnt = -1;
      // An option known to several contributors is recorded for each of them, and all of them must
      // consume the same number of arguments.
      for( Map.Entry<String, Map<String, ICommandLineOption>> contributorEntry : contributorsOptions.entrySet() ) {
        String sContributorId = contributorEntry.getKey();
        Map<String, ICommandLineOption> allOptions = contributorEntry.getValue();
        if( !allOptions.containsKey( sNormalizedArg ) ) {
          continue;
        }
        optionArguments = new ArrayList<>();
        ICommandLineOption cliOption = allOptions.get( sNormalizedArg );
        int argumentsCnt = cliOption.getOptionArgumentsCount();
        int cnt = 0;
        // Takes the next argumentsCnt arguments, or all remaining ones when the count is -1,
        // without checking whether they look like options; for -config -quiet, -quiet becomes the
        // configuration name.
        for( int t = i + 1; t < asArgs.length && (argumentsCnt == -1 || cnt != argumentsCnt); t++, cnt++ ) {
          optionArguments.add( asArgs[t] );
        }
        // Running out of arguments for a fixed count aborts the whole parse, e.g. a trailing
        // -config with nothing after it.
        if( argumentsCnt > 0 && cnt < argumentsCnt ) {
          console.writeln( Messages.getFormatted( Messages.CommandLineHelper_TOO_FEW_ARGUMENTS,
                                                  new Object[]{ sArg, Integer.valueOf( argumentsCnt ) } ),
                           MessageSeverity.HIGH );
          console.writeln( Messages.CommandLineHelper_HINT_USE_HELP, MessageSeverity.HIGH );
          return null;
        }
        if( consumedArgumentsCnt == -1 ) {
          consumedArgumentsCnt = cnt;
        } else if( consumedArgumentsCnt != cnt ) {
          //
          // The same option is defined by contributors with different argument counts
          //
          Logger.getLogger().fatal( "Inconsistent option definition " + cliOption.getId() + '@' + sContributorId );
          return null;
        }
        cliData.addArgument( cliOption.getId(), optionArguments.toArray( new String[optionArguments.size()] ),
                             sContributorId );
        if( InputOptionCommandLineContributor.ID.equals( sContributorId )
            && "-input".equals( cliOption.getId() ) ) {
          cliData._inputArguments.addAll( optionArguments );
        }
      }

      if( consumedArgumentsCnt == -1 ) {
        bContainsUnknownOptions = true;
        if( bDesktopOption ) {
          console.writeln( Messages.getFormatted( Messages.CommandLineHelper_DESKTOP_OPTION, new Object[]{ sArg } ),
                           MessageSeverity.HIGH );
        } else {
          console.writeln( Messages.getFormatted( Messages.CommandLineHelper_UNKNOWN_OPTION, new Object[]{ sArg } ),
                           MessageSeverity.HIGH );
        }
      } else {
        // skip parameters
        i += consumedArgumentsCnt;
      }
    }
    // Every unknown option is reported first, then the parse fails as a whole.
    if( bContainsUnknownOptions ) {
      console.writeln( Messages.CommandLineHelper_HINT_USE_HELP, MessageSeverity.HIGH );
      if( bContainsDesktopOptions ) {
        console.writeln( Messages.CommandLineHelper_DESKTOP_OPTIONS_HINT );
      }
      return null;
    }
    return cliData;
  }

  /**
   * Stores each occurrence of an option as its own array, so -property a -property b gives a list
   * of two one-element arrays.
   */
  private static class CommandLineData
      implements
      ICommandLineData {

    /**
     * Holds the -input values from InputOptionCommandLineContributor; because it is a set,
     * repeated values collapse into one.
     */
    final Set<String>                          _inputArguments      = new HashSet<>();

    final Map<String, Map<String, List<String[]>>> _commandLineData = new HashMap<>();

    @Override
    public boolean hasOption( String sArgumentName, String sContributorId ) {
      Map<String, List<String[]>> commandLineData = _commandLineData.get( sContributorId );
      if( commandLineData != null ) {
        return commandLineData.containsKey( sArgumentName );
      }
      return false;
    }

    @Override
    public List<String[]> getOptionArguments( String sArgumentName, String sContributorId ) {
      Map<String, List<String[]>> commandLineData = _commandLineData.get( sContributorId );
      if( commandLineData != null ) {
        return commandLineData.get( sArgumentName );
      }
      return null;
    }

    public void addArgument( String sName, String[] asArguments, String sContributorId ) {
      Map<String, List<String[]>> commandLineData = _commandLineData.get( sContributorId );
      if( commandLineData == null ) {
        commandLineData = new HashMap<>();
        _commandLineData.put( sContributorId, commandLineData );
      }
      List<String[]> arguments = commandLineData.get( sName );
      if( arguments == null ) {
        arguments = new ArrayList<>();
        commandLineData.put( sName, arguments );
      }
      arguments.add( asArguments );
    }

    @Override
    public Collection<String> getUnhandledInputArguments() {
      // Returns the live set, so later addHandledInputArgument calls show through it.
      return _inputArguments;
    }

    public void addHandledInputArgument( String sArgument ) {
      _inputArguments.remove( sArgument );
    }
  }

  /**
   * Makes option matching case-insensitive and tolerant of separators, e.g. -Show_Details becomes
   * -showdetails. Strings without a leading dash are returned unchanged.
   */
  private static String normalizeOption( String sOptionName ) {
    if( !sOptionName.startsWith( "-" ) ) {
      return sOptionName;
    }
    String sName = sOptionName.toLowerCase();
    // ignore underscores, dashes and dots in options
    sName = sName.replaceAll( "[_\\-\\.]", "" );
    if( sName.trim().length() == 0 ) {
      // for sake of validation this check must return invalid option result, so we have to return some false argument
      return sOptionName;
    }
    return '-' + sName;
  }

  /* Includes unknown Desktop plug-in options */
  private static Set<String> _DESKTOP_OPTIONS = Stream.of( "-appconsole", "-ccs", "-concerto.autoconfig", "-data",
                                                           "-dsp", "-gpj", "-hew", "-import", "-nobuild", "-uv", "-vcp",
                                                           "-wpj", "-solution", "-vs", "-useenv", "-solutionconfig",
                                                           "-targetplatform", "-clearcmc", "-disablescm" )
                                                       .collect( Collectors.toSet() );
}
