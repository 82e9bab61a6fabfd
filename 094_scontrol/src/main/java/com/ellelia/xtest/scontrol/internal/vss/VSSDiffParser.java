package com.ellelia.xtest.scontrol.internal.vss;

import com.ellelia.xtest.scontrol.api.Difference;
import com.ellelia.xtest.scontrol.internal.DiffParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * VSS diff parser.
 * <p>
 * Format is the same as diff command.
 * 
 */
public final class VSSDiffParser {

  public static final String LINE_RANGE_SEPARATOR = ",";
  private static final String _HEADER = "====";
  /**
   * Matches action lines such as "5a6,8", "3,4d2" or "7c7": an optional range, one action letter
   * a, d or c, then an optional range.
   */
  private static final Pattern _DIFF_PATTERN = Pattern.compile( "^[0-9]+(,[0-9]+){0,1}[adc]{1}[0-9]+(,[0-9]+){0,1}$" );

  /**
   * Collects all differences described by the diff action lines among given lines.
   * 
   * @param lines List of String objects to process.
   * @return List returns list of diffs.
   */
  public static List parseDiffOutput( final List lines ) {
    final List diffs = new ArrayList();
    for( Iterator it = lines.iterator(); it.hasNext(); ) {
      String sLine = (String)it.next();
      //trim white chars in case of last line
      sLine = sLine.trim();
      // The null check never fires, since trim on a null line would already have thrown.
      if( sLine == null
          || sLine.length() == 0
          || sLine.startsWith( _HEADER )
          || !isDiffLine( sLine ) ) {
        continue;
      }
      int[] ranges = null;
      char type = 'a';
      // The pattern has already matched, so exactly one action letter is present; indexOf above 0
      // finds it after the leading digits.
      if( sLine.indexOf( 'a' ) > 0 ) {
        // Only the 'a' case goes through the local wrapper, so a bad number there is logged and
        // the line skipped.
        ranges = parseDiffLine( sLine, 'a' );
        type = 'a';
      }
      else if( sLine.indexOf( 'd' ) > 0 ) {
        ranges = DiffParser.parseDiffLine( sLine, 'd' );
        type = 'd';
      }
      else if( sLine.indexOf( 'c' ) > 0 ) {
        ranges = DiffParser.parseDiffLine( sLine, 'c' );
        type = 'c';
      }
      if( ranges != null ) {
        // The parsed range holds four values; the difference is built from them and the action
        // letter.
        Difference diff = new Difference( ranges[ 0 ], ranges[ 1 ], ranges[ 2 ], ranges[ 3 ], type );
        diffs.add( diff );
      }
    }
    return diffs;
  }

  /**
   * Turns a NumberFormatException into a logged warning and returns null, so the caller skips the
   * line.
   */
  private static int[] parseDiffLine( String sLine, char cAction ) {
    try {
      return DiffParser.parseDiffLine( sLine, cAction );
    }
    catch( NumberFormatException ex ) {
      Logger.getLogger().warn( ex.getMessage() );
      return null;
    }
  }

  /**
   * Returns <b>true</b> if given line is diff action line.
   * @param line to test.
   * @return <b>true</b> if diff action with range of lines.
   */
  private static boolean isDiffLine( final String line ) {
    return _DIFF_PATTERN.matcher( line ).matches();
  }

  private VSSDiffParser() { // prevent instantiation.
  }
}
