package com.ellelia.jtest.controller.internal.osgi;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts a command line string into an array of the command line argument. Values between
 * quotation marks are combined into single argument. All other whitespace characters (space
 * and tabulation) are used to separate arguments.
 */
public final class StringToArgsUtil
{
  private StringToArgsUtil()
  {
  }

  /**
   * Convert the given string to the list of command line arguments. The command line can contain
   * quotation marks to join arguments with spaces in them. Also the argument name and value can be
   * joined into single argument enclosed in quotation marks. A quotation mark preceded by a
   * backslash does not start or end a quoted part.
   * 
   * @param sCmdLine to convert, can be null. if null or string has no data returns empty string array.
   * @return the array of command line arguments.
   */
  public static String[] convertToArgs( String sCmdLine )
  {
    if( sCmdLine == null || sCmdLine.trim().length() == 0 )
    {
      return new String[ 0 ];
    }
    List<String> cArgs = new ArrayList<String>();
    StringBuffer sbData = new StringBuffer( "" );

    char chPrev = 0;
    char chCurr = 0;
    boolean bQuote = false;
    for( char chNext : sCmdLine.toCharArray() )
    {
      chPrev = chCurr;
      chCurr = chNext;

      switch( chCurr )
      {
        // A NUL character always ends the current argument, even inside quotes, and is itself
        // dropped.
        case 0:
          append( cArgs, sbData );
          continue;
        case '"':
          // An escaped quote does not toggle quoting. Both the backslash and the quote are kept in
          // the argument.
          if( chPrev != '\\' )
          {
            // Quote characters are kept in the output: "a b" becomes one argument that still
            // carries its quotes.
            bQuote = !bQuote;
          }
          break;
        case ' ':
        case '\t':
          if( !bQuote )
          {
            append( cArgs, sbData );
            continue;
          }
      }
      // A space or tab inside quotes falls through to here and is kept as part of the argument.
      sbData.append( chCurr );
    }

    append( cArgs, sbData );
    return cArgs.toArray( new String[ cArgs.size() ] );
  }

  private static void append( List<String> cArgs, StringBuffer sbData )
  {
    if( sbData.length() == 0 )
    {
      return;
    }
    // Trimming removes leading and trailing whitespace kept from quoted parts. A result that is
    // only whitespace is dropped, so there are no empty arguments.
    String sData = sbData.toString().trim();
    if( sData.length() == 0 )
    {
      return;
    }
    cArgs.add( sData );
  }
}
