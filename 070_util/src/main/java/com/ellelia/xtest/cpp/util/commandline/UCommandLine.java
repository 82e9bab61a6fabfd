package com.ellelia.xtest.cpp.util.commandline;

import com.ellelia.xtest.cpp.api.commandline.ICommandLineData;
import com.ellelia.xtest.cpp.util.CppTestEnvironmentUtil;
import com.ellelia.xtest.cpp.util.UArch;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.cpp.util.build.CMakeMSVCOptionTokenizer;
import com.ellelia.xtest.common.process.OptionTokenizer;
import com.ellelia.xtest.cpp.util.string.UString;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Methods for finding options on command lines and converting command lines to and from token arrays.
 * The splitCommandLine method does not return command line parts as provided on the command line but rather parsed parts:<p>
 * Examples:
 * <dl>
 * <dt>original_str</dt>
 * <dd>"command   arg1  \'arg 2\' arg\"3\""</dd>
 * <dt>normalized_str</dt>
 * <dd>"command arg1 arg2 arg3"</dd>
 * <dt>array</dt>
 * <dd>[0]="command" [1]="arg1" [2]="arg2" [3]="arg3"</dd>
 * <dt>normalized2_str</dt>
 * <dd>"command arg1 "arg' 2"' "arg'3""</dd>
 * <dt>original2_str</dt>
 * <dd>"command arg1 \"\'arg 2\'\" \"arg\'3\"\""</dd>
 * </dl>
 */
public final class UCommandLine {
  private static final String ENV_CPPTESTCC_PREFIX_COMMAND = "CPPTESTCC_PREFIX_COMMAND"; //$NON-NLS-1$
  private static final String ENV_CPPTESTCC_PREFIX_COMMAND_BASH_PROCESS = "CPPTESTCC_PREFIX_COMMAND_BASH_PROCESS"; //$NON-NLS-1$
  private static final String WORKING_DIR_VARIABLE = "$(CPPTEST_WORKING_DIR)"; //$NON-NLS-1$

  private static final String _QUOTE_STRING = "\""; //$NON-NLS-1$
  private static final char _QUOTE_CHAR = '"';
  private static final char _BKSL_CHAR = '\\';

  private UCommandLine() {
    // do nothing
  }

  /**
   * Searches for last ocurrence of specified option (matching <code>sOptionName</code>) and returns its first argument.
   *
   * @param commandLineData Command line data wrapper instance. 
   * @param sOptionName Option name, for example <code>"-debug-lvl"</code>.
   * @param sContributorId Identifiers of interested contributors
   * (use IContributor#NAMESPACE_ID as ID). Can be <code>null</code>.
   * @return Return first argument associated with last found option.
   * If desired option has no associated arguments returns <code>null</code>.
   */
  public static String getSingleOptionArgument( ICommandLineData commandLineData,
                                                String sOptionName,
                                                String sContributorId ) {
    if( commandLineData.hasOption( sOptionName, sContributorId ) ) {
      List<String[]> arguments = commandLineData.getOptionArguments( sOptionName, sContributorId );
      if( ( null != arguments ) && ( arguments.size() > 0 ) ) {
        String[] asArguments = arguments.get( arguments.size() - 1 );
        if( asArguments.length > 0 ) {
          return asArguments[0];
        }
      }
    }
    return null;
  }

  /**
   * Converts shell command line into array of tokens.
   *
   * @param sCommandLine Shell command line. Cant be <code>null</code>.
   * @param bDoBashProcessing Whether <code>bash</code> command processing should be applied.
   * @return Array of the command line tokens.
   */
  public static String[] splitCommandLine( String sCommandLine, boolean bDoBashProcessing ) {
    if( sCommandLine == null ) {
      Logger.getLogger().error( "Invalid (null) command line" ); //$NON-NLS-1$
      return null;
    }

    OptionTokenizer tokenizer = new OptionTokenizer( sCommandLine, bDoBashProcessing );
    // The array is sized from the tokenizer's count up front; if nextOption yields more elements
    // than that count, the write overflows.
    String[] split = new String[tokenizer.getAvailCount()];
    int counter = 0;
    while( tokenizer.hasMoreElements() ) {
      split[counter] = tokenizer.nextOption();
      counter++;
    }
    return split;
  }

  /**
   * Converts CMake command line into array of tokens.
   *
   * @param sCommandLine CMake command line. Cant be <code>null</code>.
   * @return Array of the command line tokens.
   */
  public static String[] splitCmakeMSVCCommandLine( String sCommandLine ) {
    if( sCommandLine == null ) {
      Logger.getLogger().error( "Invalid (null) command line" ); //$NON-NLS-1$
      return null;
    }
    CMakeMSVCOptionTokenizer tokenizer = new CMakeMSVCOptionTokenizer( sCommandLine );
    String[] split = new String[tokenizer.getAvailCount()];
    int counter = 0;
    while( tokenizer.hasMoreElements() ) {
      split[counter] = tokenizer.nextOption();
      counter++;
    }
    return split;
  }

  /**
   * Prepares command line options for use in cpptestcc executable. 
   * Returns new array with patched options.
   * If <code>UArch.isWindowsOS()</code> returns <code>true</code> then it checks every option in <code>asCmdline</code> for patching and
   * then returns modified if necessary array.
   * The <code>patchPartiallyQuotedOptions</code> method is invoked in this case.
   * Otherwise options are cleaned with <code>cleanCmdLine</code>.
   *
   * @param asCmdLine Incoming command line. Can't be <code>null</code>.
   * @return New array of patched options.
   */
  public static String[] prepareCmdLine( String[] asCmdLine ) {
    // On Windows each option is trimmed and requoted; elsewhere each element is re-tokenized with
    // bash processing and joined again.
    return UArch.isWindowsOS() ?
      patchPartiallyQuotedOptions( asCmdLine ) :
      cleanCmdLine( asCmdLine );
  }

  /**
   * Returns clone of incoming array (<code>asCmdline</code>) which contains partially quoted options properly quoted.
   * The <code>patchPartiallyQuotedOption</code> is invoked on every option from input array.
   * 
   * @param asCmdline Incoming command line. 
   * @return New array of patched options.
   * @see #patchPartiallyQuotedOption(String)
   */
  public static String[] patchPartiallyQuotedOptions( String[] asCmdline ) {
    if( asCmdline == null ) {
      return asCmdline;
    }
    String[] asPatchedCmdline = new String[asCmdline.length];
    String sElement = null;
    for( int i = 0; i < asPatchedCmdline.length; i++ ) {
      sElement = asCmdline[i];
      if( sElement != null ) {
        sElement = sElement.trim();
        sElement = patchPartiallyQuotedOption( sElement );
      }
      asPatchedCmdline[i] = sElement;
    }
    return asPatchedCmdline;
  }

  /**
   * Quotes a possibly partially quoted option. 
   * The first and the last unescaped quoting characters (") are removed
   * and the whole option is then surrounded by quoting characters.
   * For example: <code>-DRLWB_VAR=\"2\"</code> is partially quoted.
   * 
   * @param sOption Single option from command line. Can't be <code>null</code>.
   * @return Patched option. 
   */
  public static String patchPartiallyQuotedOption( final String sOption ) {
    String sElement = sOption;
    // Scans left to right and drops only the first quote not escaped by an odd run of backslashes,
    // e.g. -DX=\"2\" keeps both quotes and becomes "-DX=\"2\"".
    for( int iFirstQuoteIdx = sElement.indexOf( _QUOTE_CHAR ); iFirstQuoteIdx >= 0; iFirstQuoteIdx = sElement.indexOf( _QUOTE_CHAR, iFirstQuoteIdx + 1 ) ) {
      if( !checkIfEscaped( sElement, iFirstQuoteIdx ) ) {
        sElement = removeCharacterAt( sElement, iFirstQuoteIdx );
        break;
      }
    }
    // The second pass runs on the already shortened string, so the indexes here are taken after
    // the first removal.
    for( int iLastQuoteIdx = sElement.lastIndexOf( _QUOTE_CHAR ); iLastQuoteIdx >= 0; iLastQuoteIdx = sElement.lastIndexOf( _QUOTE_CHAR, iLastQuoteIdx - 1 ) ) {
      if( !checkIfEscaped( sElement, iLastQuoteIdx ) ) {
        sElement = removeCharacterAt( sElement, iLastQuoteIdx );
        break;
      }
    }
    // The result is always wrapped in quotes, even when no quote was removed or the option is
    // empty.
    sElement = _QUOTE_STRING.concat( sElement ).concat( _QUOTE_STRING );
    return sElement;
  }

  private static String removeCharacterAt( final String sText, final int idx ) {
    return sText.substring( 0, idx ).concat( sText.substring( idx + 1 ) );
  }

  private static boolean checkIfEscaped( final String sText, final int idx ) {
    boolean bEscaped = false;
    // Counts the backslashes directly before idx; an odd count means the quote is escaped, e.g.
    // two backslashes leave it unescaped.
    for( int i = idx - 1; i >= 0; i-- ) {
      char c = sText.charAt( i );
      if( c != _BKSL_CHAR ) {
        break;
      }
      bEscaped = !bEscaped;
    }
    return bEscaped;
  }

  /**
   * Returns option array with every option argument quoted and cleaned from redundant spaces and quoting characters.
   *
   * @param asCmdLine Incoming command line. Can't be <code>null</code>.
   * @return New array of patched options.
   */
  public static String[] cleanCmdLine( String[] asCmdLine ) {
    if( asCmdLine == null ) {
      Logger.getLogger().error( "Invalid (null) command line" ); //$NON-NLS-1$
      return asCmdLine;
    }
    // patch available command line array by normalizing spaces and removing quoting characters
    String[] asCleanedCmd = new String[asCmdLine.length];
    for( int i = 0; i < asCmdLine.length; i++ ) {
      String sCmdLineElement = asCmdLine[i];
      // A null element makes splitCommandLine log and return null, and the joining call below then
      // turns it into an empty string.
      String[] asTokenized = splitCommandLine( sCmdLineElement, true );
      sCmdLineElement = createCommandLineString( asTokenized );
      asCleanedCmd[i] = sCmdLineElement;
    }
    return asCleanedCmd;
  }

  /**
   * Creates string from array where elements are separated by space character.
   *
   * @param asCmdline Input array. Can't be <code>null</code>.
   * @return String with array elements separated by space.
   * @see #createCommandLineString(String[], boolean, String)
   */
  public static String createCommandLineString( String[] asCmdline ) {
    return createCommandLineString( asCmdline, false );
  }

  /**
   * Creates string from array where elements are separated by space character.
   *
   * @param asCmdline Input array. Can't be <code>null</code>.
   * @param bPatchOptions Controls test options with <code>patchString</code>
   * @return String with array elements separated by space.
   * @see #createCommandLineString(String[], boolean, String)
   */
  public static String createCommandLineString( String[] asCmdline, boolean bPatchOptions ) {
    return createCommandLineString( asCmdline, bPatchOptions, " " ); //$NON-NLS-1$
  }

  /**
   * Creates string from array where elements are separated by end of option string <code>endOfOptionStr</code>.
   *
   * @param asCmdline Input array. Can't be <code>null</code>.
   * @param bPatchOptions Controls test options with <code>patchString</code>.
   * @param endOfOptionStr End of option string (parameter).
   * @return String with array elements separated by <code>endOfOptionStr</code>.
   */
  public static String createCommandLineString( String[] asCmdline,
                                                boolean bPatchOptions,
                                                String endOfOptionStr ) {
    if( asCmdline == null ) {
      Logger.getLogger().error( "Invalid (null) command line" ); //$NON-NLS-1$
      return ""; //$NON-NLS-1$
    }
    StringBuffer sbBuffer = new StringBuffer();
    for( int i = 0; i < asCmdline.length; i++ ) {
      // Null elements are logged and skipped, but a later element still gets a separator because
      // the test uses i, so a leading null gives a leading separator.
      if( asCmdline[i] == null ) {
        Logger.getLogger().error( "Invalid (null) command line element" ); //$NON-NLS-1$
      }
      else {
        if( 0 != i ) {
          sbBuffer.append( endOfOptionStr );
        }
        if( bPatchOptions ) {
          sbBuffer.append( patchString( asCmdline[i] ) );
        }
        else {
          sbBuffer.append( asCmdline[i] );
        }
      }
    }
    return sbBuffer.toString();
  }

  /**
   * Patches (escape) all quotes inside the <code>sValue</code> and surround it
   * with quotes if needed (if <code>sValue</code> contains space, quote or backslash char). 
   * 
   * @param sValue the string to patch
   *
   * @return patched string with escaped quotes possibly surrounded by quotes
   */
  public static String patchString( String sValue ) {
    return patchString( sValue, false );
  }

  /**
   * {@link UCommandLine#patchString(String)} with possibility to force stuff quoting with <code>bForceQuotes</code> flag. 
   */
  public static String patchString( String sValue, boolean bForceQuotes ) {
    sValue = patchStringNoQuoting( sValue );
    if( null != sValue ) {
      sValue = quoteIfNeeded( sValue, bForceQuotes );
    }
    return sValue;
  }

  public static String quoteIfNeeded( String sValue, boolean bForceQuotes ) {
    // Quoting is decided after escaping, so any value that held a quote now holds a backslash and
    // is always quoted.
    if(  bForceQuotes ||
         ( -1 != sValue.indexOf( ' ' ) )  ||
         ( -1 != sValue.indexOf( '"' ) )  ||
         ( -1 != sValue.indexOf( '\\' ) )  ) {
      sValue = '"' + sValue + '"';
    }
    return sValue;
  }

  /**
   * Platform dependent patching of and artifacts... Used special pattern.
   *
   *  windows                     linux
   *   "                            \"
   * \\"                          \\\"   
   * \"                           \\"
   * \\\"                         \\\\\"
   * X(end, etc)                  X
   * \X(end, etc)                 \\X
   * \\X(end, etc)                \\\\X
   *
   * @param sValue String to patch.
   * @return Converted string.
   */
  public static String patchStringNoQuoting( String sValue ) {
    if( null != sValue ) {
      StringBuffer sbOut = new StringBuffer();
      int length = sValue.length();
      int slashesInRow = 0;
      for( int i = 0; i < length; i++ ) {
        char c = sValue.charAt( i );
        // On Windows, backslashes are doubled only when they come right before a quote or at the
        // end of the string, e.g. a\" becomes a\\\" once the quote is escaped.
        if( UArch.isWindowsOS() ) {
          if( c == '"' )
          {
            while( slashesInRow != 0 ) {
              sbOut.append( '\\' );
              slashesInRow--;
            }
          }
          if( c != '\\' ) {
            slashesInRow = 0;
          }
          else {
            slashesInRow++;
          }
          sbOut.append( c );
        }
        else {
          // Off Windows every backslash is doubled, so the trailing loop below never runs there
          // because slashesInRow stays 0.
          if( c == '\\' ) {
            sbOut.append( '\\' ); // doble
          }
          sbOut.append( c );
        }
      }
      // Backslashes at the very end are doubled so the closing quote added later is not escaped by
      // them.
      while( slashesInRow != 0 ) {
        sbOut.append( '\\' );
        slashesInRow--;
      }
      sValue = sbOut.toString();
      // Quotes are escaped last, after the backslash doubling, so the backslash added here is not
      // doubled again.
      sValue = UString.replaceAll( sValue, _QUOTE_STRING, "\\" + _QUOTE_STRING ); //$NON-NLS-1$
    }
    return sValue;
  }

  /**
   * Removes used patching characters from the string and pretty prints (in sense, that all artifactes are removed).
   * Platform dependent unpatching of artifacts.
   *
   * @param sValue String to pretty print.
   * @return  New string which is pretty printed, or null if sValue is null.
   */
  public static String unquoteString( String sValue ) {
    if( null != sValue ) {
      // first remove quoting chars around
      sValue = UString.unquote( sValue, _QUOTE_STRING );
      // now resolve the escaped quotes
      sValue = UString.replaceAll( sValue, "\\" + _QUOTE_STRING, _QUOTE_STRING ); //$NON-NLS-1$
      // now do artifact resolution
      if( UArch.isWindowsOS() ) {
        int delayedSlashes = 0;
        boolean delaySlash = false;
        StringBuffer sbResult = new StringBuffer();
        int length = sValue.length();
        for( int i = 0; i < length; i++ ) {
          char c = sValue.charAt( i );
          // A quote resets the pending count, so the backslashes that came before it are collapsed
          // to one.
          if( c == '"' )
          {
            delayedSlashes = 0;
          }
          if( c != '\\' ) {
            while( 0 != delayedSlashes ) {
              sbResult.append( '\\' );
              --delayedSlashes;
            }
            delaySlash = false;
            sbResult.append( c );
          }
          else {
            // In each backslash run the first one is written at once and the following ones are
            // held back; they are written only if a non-quote character follows.
            if( delaySlash ) {
              ++delayedSlashes;
              delaySlash = false;
            }
            else {
              delaySlash = true;
              sbResult.append( c );
            }
          }

        }
        while( delayedSlashes > 0 ) {
          --delayedSlashes;
          sbResult.append( '\\' );
        }
        sValue = sbResult.toString();
        int len = sValue.length();
        // One trailing backslash is dropped, which undoes the doubling at the end done by
        // patchStringNoQuoting.
        if( ( len > 0 ) && ( sValue.charAt( len - 1 ) == '\\' ) ) {
          sValue = sValue.substring( 0, len - 1 );
        }
      }
      else {
        sValue = UString.replaceAll( sValue, "\\\\", "\\" ); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
    return sValue;

  }

  /**
   * Creates a prefix command which will be applied when running cpptestcc.
   * @param sWorkingDir value to replace {@value WORKING_DIR_VARIABLE} variable
   */
  public static List<String> getPrefixCommandForCpptestcc( String sWorkingDir ) {
    String sPrefixCommand = CppTestEnvironmentUtil.getPropertyOrEnv( ENV_CPPTESTCC_PREFIX_COMMAND );
    if( UString.isEmptyStringTrimmed( sPrefixCommand ) ) {
      return Collections.emptyList();
    }
    Logger.getLogger().debug( "Prefix command for cpptestcc (raw): " + sPrefixCommand ); //$NON-NLS-1$
    // The working-directory variable is replaced before splitting, so a path that holds spaces can
    // be split into several tokens.
    sPrefixCommand = sPrefixCommand.replace( WORKING_DIR_VARIABLE, sWorkingDir );
    // Bash processing is on unless the setting is exactly "false" in any case, and it is also on
    // when the setting is absent.
    boolean bDoBashProcess = !"false".equalsIgnoreCase( CppTestEnvironmentUtil.getPropertyOrEnv( ENV_CPPTESTCC_PREFIX_COMMAND_BASH_PROCESS ) ); //$NON-NLS-1$
    String[] asPrefixCommand = splitCommandLine( sPrefixCommand, bDoBashProcess );
    if( !UArrays.isEmpty( asPrefixCommand ) ) {
      Logger.getLogger().debug( "Prefix command for cpptestcc (split): " + Arrays.toString( asPrefixCommand ) ); //$NON-NLS-1$
      return Arrays.asList( asPrefixCommand );
    }
    return Collections.emptyList();
  }
}
