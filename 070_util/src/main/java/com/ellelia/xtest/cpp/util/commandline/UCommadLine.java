/*
 * Static helper that returns the first argument of the last occurrence of a command-line option,
 * or null when the option is absent or that occurrence has no arguments.
 */
package com.ellelia.xtest.cpp.util.commandline;

import com.ellelia.xtest.cpp.api.commandline.ICommandLineData;

import java.util.List;

public final class UCommadLine {

  private UCommadLine() {
    super();
    // Do not instantiate
  }

  public static String getSingleOptionArgument( ICommandLineData commandLineData, String sOptionName,
      String sContributorId ) {
    if( commandLineData.hasOption( sOptionName, sContributorId ) ) {
      List<String[]> arguments = commandLineData.getOptionArguments( sOptionName, sContributorId );
      if( arguments != null && arguments.size() > 0 ) {
        // With occurrences [["a"], ["b","c"]] this picks ["b","c"], so "b" is returned.
        String[] asArguments = arguments.get( arguments.size() - 1 );
        if( asArguments.length > 0 ) {
          return asArguments[ 0 ];
        }
      }
    }
    return null;
  }

}
