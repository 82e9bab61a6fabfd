package com.ellelia.xtest.common.process;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.SystemService;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.common.text.StringUtil;
import com.ellelia.xtest.common.text.UString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Methods used to process native process command line args.
 */
public final class CommandLineUtil {

  private static final String _QUOTE_STRING = "\""; //$NON-NLS-1$
  private static final char _QUOTE_CHAR = _QUOTE_STRING.charAt( 0 );
  private static final char _BKSL_CHAR = '\\';

  private CommandLineUtil() {
    //nothing
  }

  /**
   * Splits <code>sCommandLine</code> into single options array.
   *
   * @param sCommandLine Command line to split.
   * @param bDoBashProcessing <code>true</code> in case of parsing command line according to bash rules (unix only). It
   *        assumes that command line strings are passed to the shell so the additional string separators can't occur.
   * @return Single options array.
   * @see com.ellelia.xtest.common.encoding.EncodingUtil#getNativeEncodedArgs(String, String[])
   */
  public static String[] splitCommandLine( String sCommandLine, boolean bDoBashProcessing ) {
    if( sCommandLine == null ) {
      Logger.getLogger().error( "Invalid (null) command line" ); //$NON-NLS-1$
      return null;
    }
    OptionTokenizer tokenizer = new OptionTokenizer( sCommandLine, bDoBashProcessing );
    // The array is sized from getAvailCount, so that count must equal the number of options
    // nextOption returns or the array is left with nulls or overflows.
    String[] split = new String[ tokenizer.getAvailCount() ];
    int counter = 0;
    while( tokenizer.hasMoreElements() ) {
      split[ counter ] = tokenizer.nextOption();
      counter++;
    }
    return split;
  }

  /**
   * Does some string patching. Calls <code>quoteIfNeeded(sValue).</code>
   *
   * @param sValue String to patch.
   * @return Patched string.
   */
  public static String patchString( String sValue ) {
    return patchString( sValue, false );
  }

  /**
   * Patches string the same way as <code>patchString</code> without quotes. Can be used before
   * arg passing to native code.
   *
   * @param sValue String to patch.
   * @return Patched string.
   */
  public static String patchStringNoQuoting( String sValue ) {
    // On Windows backslashes directly before a quote or at the end of the string are doubled,
    // elsewhere every backslash is doubled. Quotes are escaped afterwards.
    if( sValue != null ) {
      StringBuffer sbOut = new StringBuffer();

      int length = sValue.length();
      int slashesInRow = 0;
      for( int i = 0; i < length; i++ ) {
        char c = sValue.charAt( i );
        // The OS check is repeated for every character; on Windows only backslashes that end up
        // before a quote are doubled.
        if( SystemInfoUtil.isWindowsOS() ) {
          if( c == _QUOTE_CHAR ) {
            // A run of backslashes right before a quote is doubled; for example a\" becomes a\\"
            // here and a\\\" once the quote is escaped below.
            for( ; slashesInRow != 0; slashesInRow-- ) {
              sbOut.append( _BKSL_CHAR );
            }
          }
          if( c != _BKSL_CHAR ) {
            slashesInRow = 0;
          } else {
            slashesInRow++;
          }
          sbOut.append( c );
        } else {
          if( c == _BKSL_CHAR ) {
            sbOut.append( _BKSL_CHAR );
          }
          sbOut.append( c );
        }
      }
      // Trailing backslashes are doubled because the caller may add a closing quote after them;
      // for example ab\ becomes ab\\.
      for( ; slashesInRow != 0; slashesInRow-- ) {
        sbOut.append( _BKSL_CHAR );
      }
      sValue = sbOut.toString();
      // Quotes are escaped last, so the backslash added here is not doubled again by the loop
      // above.
      sValue = StringUtil.replaceAll( sValue, _QUOTE_STRING, "\\" + _QUOTE_STRING ); //$NON-NLS-1$
    }

    return sValue;
  }

  /**
   * Does some string unpatching.
   *
   * @param sValue String to patch.
   * @return Patched string.
   */
  public static String unquoteString( String sValue ) {
    if( sValue != null ) {
      sValue = UString.unquote( sValue, _QUOTE_STRING );
      // Escaped quotes are restored before backslashes are collapsed, the reverse order of
      // patchStringNoQuoting.
      sValue = StringUtil.replaceAll( sValue, "\\" + _QUOTE_STRING, _QUOTE_STRING ); //$NON-NLS-1$
      if( SystemInfoUtil.isWindowsOS() ) {
        int delayedSlashes = 0;
        boolean delaySlash = false;
        StringBuffer sbResult = new StringBuffer();
        int length = sValue.length();
        for( int i = 0; i < length; i++ ) {
          char c = sValue.charAt( i );
          // A quote drops any backslashes still pending, undoing the doubling done before quotes.
          if( c == _QUOTE_CHAR ) {
            delayedSlashes = 0;
          }
          if( c != _BKSL_CHAR ) {
            for( ; delayedSlashes != 0; delayedSlashes-- ) {
              sbResult.append( _BKSL_CHAR );
            }
            delaySlash = false;
            sbResult.append( c );
          } else if( delaySlash ) {
            delayedSlashes++;
            delaySlash = false;
          } else {
            // In a pair of backslashes the first is written and the second is held back, so a run
            // of 2n backslashes collapses to n.
            delaySlash = true;
            sbResult.append( c );
          }
        }
        for( ; delayedSlashes > 0; delayedSlashes-- ) {
          sbResult.append( _BKSL_CHAR );
        }
        sValue = sbResult.toString();
        int len = sValue.length();
        // A single trailing backslash is dropped; this matches a string that ended in a doubled
        // backslash.
        if( len > 0 && sValue.charAt( len - 1 ) == _BKSL_CHAR ) {
          sValue = sValue.substring( 0, len - 1 );
        }
      } else {
        sValue = StringUtil.replaceAll( sValue, "\\\\", "\\" ); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
    return sValue;
  }

  /**
   * Does some string patching.
   *
   * @param sValue String to patch.
   * @param bForceQuotes If true, add quotes.
   * @return Patched string.
   */
  public static String patchString( String sValue, boolean bForceQuotes ) {
    sValue = patchStringNoQuoting( sValue );
    if( sValue != null ) {
      sValue = quoteIfNeeded( sValue, bForceQuotes );
    }
    return sValue;
  }

  /**
   * Checks if the string contains spaces, double quotes or backslashes, if so
   * it is put into double quotes.
   *
   * @param sValue String to process
   * @param bForceQuotes If true, add quotes.
   * @return sValue enclosed in double quotes if needed or forced, otherwise sValue unchanged.
   */
  public static String quoteIfNeeded( String sValue, boolean bForceQuotes ) {
    // A null sValue throws here; patchString only calls this after a null check.
    if( bForceQuotes || sValue.indexOf( ' ' ) != -1 || sValue.indexOf( _QUOTE_CHAR ) != -1 || sValue.indexOf( _BKSL_CHAR ) != -1 ) {
      sValue = new StringBuilder( _QUOTE_STRING ).append( sValue ).append( _QUOTE_STRING ).toString();
    }
    return sValue;
  }


  /**
   * Collapses double backslashes into a single one, except when the double
   * backslash is followed by a double quote.
   *
   * @param sValue String to process.
   * @return Processed string or <code>null</code> if sValue is <code>null</code>.
   */
  @SuppressWarnings( "boxing" )
  public static String cleanBSlashes( String sValue ) {
    if( sValue == null ) {
      return sValue;
    }
    int len = sValue.length();
    StringBuffer sbResult = new StringBuffer( sValue.length() );
    boolean bWasBSlash = false;
    for( int i = 0; i < len; i++ ) {
      char c = sValue.charAt( i );
      if( c == _BKSL_CHAR ) {
        if( bWasBSlash ) {
          bWasBSlash = false;
          // The pair's second backslash is dropped unless a quote follows, so \\" stays as it is
          // while \\x becomes \x.
          if( i == len - 1 || sValue.charAt( i + 1 ) != _QUOTE_CHAR ) {
            continue; //keep the second back slash only before a quote
          }
        } else {
          bWasBSlash = true;
        }
      } else {
        bWasBSlash = false;
      }
      sbResult.append( c );
    }

    return sbResult.toString();
  }


  /**
   * Prepare args in native encoding to native process call.
   *
   * @param asCmdLine Data to call native process.
   * @return prepared data.
   */
  public static String[] prepareCmdLine( String[] asCmdLine ) {
    return prepareCmdLine( asCmdLine, new String[]{} );
  }

  /**
   * Prepare args in native encoding to native process call.<br>
   * The argument following a value listed in <code>excludeFromCleaning</code> is processed without
   * the regular cleaning.
   *
   * @param asCmdLine Data to call native process.
   * @param excludeFromCleaning Data which value shall be excluded from cleaning
   * @return prepared data.
   */
  public static String[] prepareCmdLine( String[] asCmdLine, String... excludeFromCleaning ) {
    return SystemInfoUtil.isWindowsOS() ?
      patchPartiallyQuotedOptions( asCmdLine, excludeFromCleaning ) : cleanCmdLine( asCmdLine, excludeFromCleaning );
  }

  /**
   * Prepare data in native format to go given as plain option to native
   * toolset (like Eclipse build).
   *
   * @param sElem Data to pass to native process call.
   * @return Prepared data.
   */
  public static String prepareForResponseFile( String sElem ) {
    if( SystemInfoUtil.isWindowsOS() ) {
      sElem = patchPartiallyQuotedOption( sElem );
    }
    sElem = unquoteString( sElem );
    sElem = StringUtil.replaceAll( sElem, "\\", "\\\\" ); //$NON-NLS-1$ //$NON-NLS-2$
    sElem = StringUtil.replaceAll( sElem, "\"", "\\\"" ); //$NON-NLS-1$ //$NON-NLS-2$
    sElem = quoteIfNeeded( sElem, SystemInfoUtil.isWindowsOS() );
    return sElem;
  }

  /**
   * Clean data before native process call.
   *
   * @param asCmdLine command args
   * @param excludeFromCleaning values after which the next argument is split without bash processing
   * @return prepared cmd line.
   */
  private static String[] cleanCmdLine( String[] asCmdLine, String... excludeFromCleaning ) {
    if( asCmdLine == null ) {
      Logger.getLogger().error( "Invalid (null) command line" ); //$NON-NLS-1$
      return asCmdLine;
    }
    String[] asCleanedCmd = new String[ asCmdLine.length ];
    boolean exclude = false;
    for( int i = 0; i < asCmdLine.length; i++ ) {
      String sCmdLineElement = asCmdLine[ i ];
      String[] asTokenized = null;
      // The argument after an excluded value is split without bash processing, so its quotes and
      // backslashes are kept.
      if( exclude ) {
        exclude = false;
        // Reduce the command line to options.
        asTokenized = splitCommandLine( sCmdLineElement, false );
      } else {
        asTokenized = splitCommandLine( sCmdLineElement, true );
      }
      sCmdLineElement = createCommandLineString( asTokenized );
      asCleanedCmd[i] = sCmdLineElement;
      // The match is tested on the cleaned element, not the raw input, so an excluded value
      // written in quotes still matches once cleaned.
      for( String excluded : excludeFromCleaning ) {
        if( sCmdLineElement.equals( excluded ) ) {
          exclude = true;
        }
      }
    }
    return asCleanedCmd;
  }

  /**
   * Creates command line string from array.
   *
   * @param asCmdline a command line array.
   * @return command line string.
   */
  public static String createCommandLineString( String[] asCmdline ) {
    return createCommandLineString( asCmdline, false );
  }

  /**
   * Patches given command line options for the native call.
   *
   * @param asOptions a command line array.
   * @return Patched command line options.
   *
   * @see #patchString(String)
   */
  public static List<String> patchCommandLineOptions( String[] asOptions ) {
    List<String> result = new ArrayList<String>( asOptions.length );
    for( String asOption : asOptions ) {
      result.add( patchString( asOption ) );
    }
    return result;
  }

  /**
   * Creates command line string from array.
   *
   * @param asCmdline a command line array.
   * @param bPatchOptions <code>true</code> if a options should be patched
   *        before adding to command line string.
   * @return command line string.
   *
   * @see #patchString(String)
   */
  public static String createCommandLineString( String[] asCmdline, boolean bPatchOptions ) {
    return createCommandLineString( asCmdline, bPatchOptions, " " ); //$NON-NLS-1$
  }

  /**
   * Creates command line string from array.
   *
   * @param asCmdline a command line array.
   * @param bPatchOptions <code>true</code> if a options should be patched before adding to command line string.
   * @param endOfOptionStr separator which will be used to create command line string
   * @return command line string.
   *
   * @see #patchString(String)
   */
  public static String createCommandLineString( String[] asCmdline, boolean bPatchOptions, String endOfOptionStr ) {
    if( asCmdline == null ) {
      Logger.getLogger().error( "Invalid (null) command line" ); //$NON-NLS-1$
      return ""; //$NON-NLS-1$
    }

    StringBuffer sbBuffer = new StringBuffer();
    for( int i = 0; i < asCmdline.length; i++ ) {
      // Null elements are logged and skipped; the separator test uses the index, so a null first
      // element makes the output start with the separator.
      if( asCmdline[ i ] == null ) {
        Logger.getLogger().error( "Invalid (null) command line element" ); //$NON-NLS-1$
      } else {
        if( i != 0 ) {
          sbBuffer.append( endOfOptionStr );
        }
        if( bPatchOptions ) {
          sbBuffer.append( patchString( asCmdline[ i ] ) );
        } else {
          sbBuffer.append( asCmdline[ i ] );
        }
      }
    }

    return sbBuffer.toString();
  }

  /**
   * Patches partially quoted options for the native call by enclosing every option in quotes.
   * The argument following a value listed in <code>excludeFromCleaning</code> is only patched
   * and quoted, without trimming of its quotes.
   *
   * @param asCmdline a command line array.
   * @param excludeFromCleaning Data which value shall be excluded from cleaning
   * @return Patched command line options.
   *
   */
  public static String[] patchPartiallyQuotedOptions( String[] asCmdline, String... excludeFromCleaning ) {
    if( asCmdline == null ) {
      return asCmdline;
    }
    if( excludeFromCleaning == null ) {
      Logger.getLogger().error( "A value marked as excluded from cleaning must not be null" ); //$NON-NLS-1$
      return asCmdline;
    }

    boolean exclude = false;
    List<String> asPatchedCmdline = new ArrayList<String>();
    List<String> excludedList = Arrays.asList( excludeFromCleaning );
    for( String sElement : asCmdline ) {
      if( sElement != null ) {
        String sElementRaw = sElement;
        // The value after an excluded option, such as a password, is patched in full and quoted
        // without dropping its first and last quotes.
        if( exclude ) {
          exclude = false;
          sElement = processPassword( sElement );
        } else {
          // Null elements are dropped, so the result can be shorter than the input.
          sElement = sElement.trim();
          sElement = patchPartiallyQuotedOption( sElement );
        }
        asPatchedCmdline.add( sElement );
        // The match is tested on the raw element, before trimming and patching.
        if( excludedList.contains( sElementRaw ) ) {
          exclude = true;
        }
      }
    }
    String[] patchedCmdlineArray = new String[asPatchedCmdline.size()];
    asPatchedCmdline.toArray( patchedCmdlineArray );
    return patchedCmdlineArray;
  }

  private static String processPassword( String password ) {
    String processedPassword = password.trim();
    processedPassword = CommandLineUtil.patchStringNoQuoting( processedPassword );
    processedPassword = _QUOTE_STRING.concat( processedPassword ).concat( _QUOTE_STRING );
    return processedPassword;
  }

  /**
   * Removes the first and the last unescaped double quote from the option and encloses
   * the result in double quotes.
   *
   * @param sOption option to patch
   * @return patched option
   */
  public static String patchPartiallyQuotedOption( String sOption ) {
    String sElement = sOption;
    // The first quote that has no escaping backslash is removed; escaped quotes are skipped.
    for( int iFirstQuoteIdx = sElement.indexOf( _QUOTE_CHAR ); iFirstQuoteIdx >= 0; iFirstQuoteIdx = sElement.indexOf( _QUOTE_CHAR,
        iFirstQuoteIdx + 1 ) ) {
      if( !checkIfEscaped( sElement, iFirstQuoteIdx ) ) {
        sElement = removeCharacterAt( sElement, iFirstQuoteIdx );
        break;
      }
    }
    // The search runs again on the shortened string, so when there is only one unescaped quote,
    // only that one quote is removed.
    for( int iLastQuoteIdx = sElement.lastIndexOf( _QUOTE_CHAR ); iLastQuoteIdx >= 0; iLastQuoteIdx = sElement.lastIndexOf(
        _QUOTE_CHAR, iLastQuoteIdx - 1 ) ) {
      if( !checkIfEscaped( sElement, iLastQuoteIdx ) ) {
        sElement = removeCharacterAt( sElement, iLastQuoteIdx );
        break;
      }
    }
    // Every option is wrapped in quotes, even one with no spaces.
    sElement = _QUOTE_STRING.concat( sElement ).concat( _QUOTE_STRING );
    return sElement;
  }

  /**
   * Returns the byte arrays matrix for given string array. Using native encoding charset.
   * <b>Note:</b> returned arrays content is independent from arrays given as parameters, it means that passed
   * <code>asData</code> elements can be modified without impact on returned matrix.
   *
   * @param asData string array
   *
   * @return byte matrix as bytes for given string array.
   * @throws NullPointerException if asData is null.
   */
  public static byte[][] getUnquotedByteArrayArray( String[] asData ) {
    String[] asPatched = patchPartiallyQuotedOptions( asData );
    for( int i = 0; i < asPatched.length; i++ ) {
      // The quotes added by patchPartiallyQuotedOptions are removed before the strings are
      // encoded.
      asPatched[ i ] = UString.unquote( asPatched[ i ] );
    }
    return getByteArrayArray( asPatched );
  }

  /**
   * Returns the byte arrays matrix for given string array. Uses native encoding charset.
   * <b>Note:</b> returned arrays content is independent from arrays given as parameters, it means that passed
   * <code>asData</code> elements can be modified without impact on returned matrix.
   *
   * @param asData string array
   *
   * @return byte matrix as bytes for given string array.
   * @throws NullPointerException if asData is null.
   */
  public static byte[][] getByteArrayArray( String[] asData ) {
    byte[][] result = new byte[ asData.length ][];
    for( int i = 0; i < asData.length; i++ ) {
      String sData = asData[ i ];
      if( sData != null ) {
        result[ i ] = sData.getBytes( EncodingUtil.getNativeEncoding() );
      } else {
        result[ i ] = null;
      }
    }
    return result;
  }

  private static String removeCharacterAt( String sText, int idx ) {
    return sText.substring( 0, idx ).concat( sText.substring( idx + 1 ) );
  }

  private static boolean checkIfEscaped( String sText, int idx ) {
    boolean bEscaped = false;
    // Counts the backslashes directly before idx: an odd count means the character is escaped, so
    // \" is escaped and \\" is not.
    for( int i = idx - 1; i >= 0; i-- ) {
      char c = sText.charAt( i );
      if( c != '\\' ) {
        break;
      }
      bEscaped = !bEscaped;
    }
    return bEscaped;
  }

  /**
   * Anonymize given args. Non sensitive data are copied.
   *
   * @param args arguments to anonymize
   * @return anonymized args.
   */
  public static String[] anonymizeArrayArgs( String[] args ) {
    final List<String> result = anonymizeArgs( args );
    if(result == null) {
      return null;
    }
    return result.toArray( new String[result.size()] );
  }

  public static List<String> anonymizeArgs( String[] args ) {
    return anonymizeArgs( args, true );
  }

  /**
   * Anonymize given args. Non sensitive data are copied.
   *
   * @param args arguments to anonymize
   * @param unquote <code>true</code> if arguments should be unquoted before processing
   * @return anonymized args.
   */
  public static List<String> anonymizeArgs( String[] args, boolean unquote ) {
    if(args == null) {
      return null;
    }
    List<String> result = new ArrayList<String>();
    boolean isPassword = false;
    boolean isProperty = false;
    for(String arg : args) {
      final String argToProcess;
      boolean wasQuoted = false;
      if( unquote ) {
        // Matching works on the unquoted text, but unless the argument is masked, the original arg
        // is what gets added.
        argToProcess = unquoteString( arg );
        wasQuoted = !UObject.equals( arg, argToProcess);
      } else {
        argToProcess = arg;
      }
      // when argument is a -D property
      if(argToProcess.startsWith( "-D" )) { //$NON-NLS-1$
        final String toPut = anonymizeProperty( argToProcess );
        result.add( toPut );
      // other options
      } else if( argToProcess.startsWith( "-" ) ) { //$NON-NLS-1$
        // Any other option cancels a pending password or property, so only the argument right
        // after the flag is treated as its value.
        isProperty = false;
        isPassword = false;
        if( "-property".equals(argToProcess) ) { //$NON-NLS-1$
          isProperty = true;
        } else if( "-encodepass".equals(argToProcess) ) { //$NON-NLS-1$
          isPassword = true;
        }
        result.add( arg );
      // if expects password, then anonymize it and put to results
      } else if( isPassword ) {
        if( wasQuoted ) {
          // Quotes are put back only when unquoting changed the argument, which keeps the masked
          // value shaped like the input.
          result.add( quoteIfNeeded( CryptUtil.anonymize( argToProcess ), true ) );
        } else {
          result.add( CryptUtil.anonymize( argToProcess ) );
        }
        isPassword = false;
      // if expects property, then anonymize its sensitive value and put to results
      } else if( isProperty ) {
        final String toPut = anonymizeProperty( argToProcess );
        if( wasQuoted ) {
          result.add( quoteIfNeeded( toPut, true ) );
        } else {
          result.add( toPut );
        }
        isProperty = false;
      } else {
        result.add( arg );
      }
    }

    return result;
  }

  /**
   * Anonymizes the value of a <code>key=value</code> property if the key is a sensitive setting.
   *
   * @param argToProcess property to process
   * @return property with anonymized value, or unchanged property
   */
  private static String anonymizeProperty( String argToProcess ) {
    String toPut = argToProcess;
    final int idx = toPut.indexOf( '=' );
    // idx > 0 requires a non-empty key; a property with no '=' or starting with '=' is left as it
    // is.
    if( idx > 0 ) {
      final String key = toPut.substring( 0, idx );
      final String value = toPut.substring( idx + 1 );
      if( SystemService.checkIsSensitiveSetting( key ) ) {
        String maskedValue = CryptUtil.anonymize( value );
        toPut = key + '=' + maskedValue;
      }
    }
    return toPut;
  }

}
