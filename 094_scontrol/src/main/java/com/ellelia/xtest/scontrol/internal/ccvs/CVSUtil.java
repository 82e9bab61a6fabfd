/*
 * Static helpers for the CVS client code: scrambling and unscrambling passwords through a fixed
 * character table, reading plain files and Entries listings, normalizing paths, and turning CVS
 * revision numbers and log dates into usable values. Revision names pass through parseVersion and
 * getVersion, which buildTree uses to step from one revision to the next and to branch heads while
 * linking them into a HistoryTree. Log dates are parsed with two shared formats built once at
 * class load, and the GMT one is tried first. The class keeps no other state and cannot be
 * instantiated.
 */
package com.ellelia.xtest.scontrol.internal.ccvs;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.internal.ConcurrentDateFormat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.netbeans.lib.cvsclient.command.log.LogInformation;

public final class CVSUtil {

  /**
   * Starts the result with 'A' and replaces each char with the SHIFTS entry at that char's code,
   * so the table must cover every code used; a char whose code is at or past the table's length
   * throws.
   */
  public static String doCvsEncryption( String sPassword ) throws IllegalArgumentException {
    if( sPassword == null ) {
      return null;
    }

    StringBuffer sbEncPassword = new StringBuffer( "A" );
    int length = sPassword.length();
    for( int i = 0; i < length; i++ ) {
      int val = sPassword.charAt( i );

      if( val >= SHIFTS.length ) {
        throw new IllegalArgumentException( "Char out of bound" );
      }
      sbEncPassword.append( (char)SHIFTS[val] );
    }

    return sbEncPassword.toString();
  }

  /**
   * Reverses doCvsEncryption by requiring the leading 'A', dropping it, and mapping each remaining
   * char back to the index where findPos finds it in SHIFTS; an empty string or one without the
   * prefix throws, while "A" alone yields an empty string.
   */
  public static String doCvsDecryption( String pwd ) {
    if( pwd == null ) {
      return null;
    }
    if( pwd.length() == 0 || pwd.charAt( 0 ) != 'A' ) {
      throw new IllegalArgumentException( "Cannot decrypt in CVS way" );
    }
    StringBuffer buffer = new StringBuffer();
    pwd = pwd.substring( 1 );
    int length = pwd.length();
    for( int i = 0; i < length; i++ ) {
      buffer.append( (char)findPos( pwd.charAt( i ) ) );
    }
    return buffer.toString();
  }

  /**
   * Formats the given time as yyyy/MM/dd HH:mm:ss.
   * 
   * @param date 
   *        value returned from <code>java.lang.System.currentTimeMillis()</code>
   */
  public static String formatDateString( long date ) {
    // A new formatter is built on each call and keeps the default time zone, so the output is
    // local time, unlike the GMT-based DATE_FORMAT used for parsing.
    SimpleDateFormat format = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss" );
    return format.format( new Date( date ) );
  }

  /**
   * Linear search for the first index whose SHIFTS value equals idx; a value not in the table, or
   * one at or past its length, throws IllegalArgumentException.
   */
  private static int findPos( int idx ) throws IllegalArgumentException {
    if( idx >= SHIFTS.length ) {
      throw new IllegalArgumentException( "Index out of array bound" );
    }
    for( int i = 0; i < SHIFTS.length; i++ ) {
      if( idx == SHIFTS[i] ) {
        return i;
      }
    }
    throw new IllegalArgumentException( "Index out of array bound" );
  }

  /**
   * Failures opening or reading the file are only logged, so the caller gets whatever lines were
   * read before the failure, possibly none.
   */
  public static List<String> readLines( File file ) {
    List<String> lines = new ArrayList<String>( 3 );
    String line = null;
    BufferedReader reader = null;
    try {
      reader = new BufferedReader( new FileReader( file ) );
      while( (line = reader.readLine()) != null ) {
        lines.add( line );
      }
    }
    catch( Exception exc ) {
      Logger.getLogger().warn( exc );
    }
    finally {
      if( reader != null ) {
        try {
          reader.close();
        }
        catch( IOException ioe ) {
          Logger.getLogger().warn( ioe );
        }
      }
    }

    return lines;
  }

  /**
   * Copies in 2 KB chunks and neither flushes nor closes out; read and write failures propagate,
   * while a failure closing the input is only logged.
   */
  public static void copyFileToStream( File file, OutputStream out ) throws IOException {
    int count = 0;
    byte[] buffer = new byte[2048];
    BufferedInputStream in = null;
    try {
      in = new BufferedInputStream( new FileInputStream( file ) );
      while( (count = in.read( buffer )) > 0 ) {
        out.write( buffer, 0, count );
      }
    }
    finally {
      if( in != null ) {
        try {
          in.close();
        }
        catch( IOException e ) {
          Logger.getLogger().warn( e );
        }
      }
    }
  }

  /**
   * Gets all entries from Entries file.
   */
  public static Set<String> readEntries( File entriesFile ) {
    // The names are the keys Entries keeps: lines that start with '/', minus those whose revision
    // is "0".
    Entries e = new Entries( entriesFile );
    return e.getFileNames();
  }

  /**
   * Replaces backslashes with slashes.
   */
  public static String normalizePath( String sPath ) {
    // Splitting on both separators and rejoining with '/' also drops empty segments and leading or
    // trailing separators, so a path like \a//b\ becomes a/b.
    StringTokenizer tokenizer = new StringTokenizer( sPath, "\\/" );
    StringBuffer buffer = new StringBuffer( sPath.length() );
    while( tokenizer.hasMoreTokens() ) {
      buffer.append( tokenizer.nextToken() );
      if( tokenizer.hasMoreTokens() ) {
        buffer.append( '/' );
      }
    }
    return buffer.toString();
  }

  /**
   * Walks depth-first from current using a stack. Each popped revision is linked to its successor
   * (last number plus one) and to the first revision of each of its branches, and those are then
   * pushed so that their own successors follow. Names missing from revisionsMap end that line.
   * Revisions already in the tree are logged and not pushed again, which stops the walk from
   * looping.
   */
  public static void buildTree( HistoryTree tree, Revision current, Map<String, Revision> revisionsMap,
      Map<String, String> branchMap ) {
    Stack<Revision> revisionsToAdd = new Stack<Revision>();
    revisionsToAdd.push( current );
    while( !revisionsToAdd.isEmpty() ) {
      Revision rev = revisionsToAdd.pop();
      int[] parsedVersion = parseVersion( rev.getName() );
      // A name with no numeric parts has no successor to compute, so it is skipped.
      if( UArrays.isEmpty( parsedVersion ) ) {
        continue;
      }
      parsedVersion[parsedVersion.length - 1]++;
      String sNextName = getVersion( parsedVersion );
      Revision next = revisionsMap.get( sNextName );
      if( next != null ) {
        if( tree.getRevision( sNextName ) != null ) {
          Logger.getLogger().warn( "Revision " + sNextName + " has been already added to the tree!" );
        }
        else {
          tree.add( next, rev );
          revisionsToAdd.push( next );
        }
      }
      String sBranches = branchMap.get( rev.getName() );
      if( sBranches != null ) {
        String[] asBranches = sBranches.split( ";" );
        for( String asBranche : asBranches ) {
          // always add .1 for branch
          String sBranchName = asBranche.trim() + ".1";
          Revision branch = revisionsMap.get( sBranchName );
          if( branch != null ) {
            if( tree.getRevision( sBranchName ) != null ) {
              Logger.getLogger().warn( "Branch " + sBranchName + " has been already added to the tree!" );
            }
            else {
              tree.addBranch( branch, rev );
              revisionsToAdd.push( branch );
            }
          }
        }
      }
    }
  }

  public static String getRevisionNumber( LogInformation.Revision revision ) {
    String sRevision = revision.getNumber();
    // Cuts at the first tab and then at the first space, so "1.5\tfoo" gives "1.5"; a separator at
    // position 0 is kept because only positive indexes cut.
    if( sRevision.indexOf( '\t' ) > 0 ) {
      sRevision = sRevision.substring( 0, sRevision.indexOf( '\t' ) );
    }
    if( sRevision.indexOf( ' ' ) > 0 ) {
      sRevision = sRevision.substring( 0, sRevision.indexOf( ' ' ) );
    }
    return sRevision;
  }

  public static Date getRevisionDate( LogInformation.Revision revision ) {
    String sDateString = revision.getDateString();
    // A missing date string falls back to the current time, with a warning.
    if( sDateString == null ) {
      Logger.getLogger().warn( "Null revision date string." );
      return new Date();
    }
    Date revisionDate = null;
    // Tries the GMT slash format first, then the dash format with a zone offset; if both fail, the
    // date the revision object itself supplies is returned.
    try {
      revisionDate = DATE_FORMAT.parse( sDateString );
    }
    catch( ParseException e ) {
      try {
        revisionDate = DATE_FORMAT_EXT.parse( sDateString );
      }
      catch( ParseException e1 ) {
        //ignore
      }
    }
    if( revisionDate == null ) {
      revisionDate = revision.getDate();
    }
    return revisionDate;
  }

  public static int[] parseVersion( String sVersion ) {
    // Non-numeric tokens are logged and dropped, so "1.x.3" gives [1, 3] and an empty string gives
    // an empty array, which buildTree skips.
    StringTokenizer tokenizer = new StringTokenizer( sVersion, "." );
    List<Integer> tokens = new ArrayList<Integer>( 4 );
    while( tokenizer.hasMoreTokens() ) {
      String sToken = tokenizer.nextToken();
      try {
        tokens.add( new Integer( sToken ) );
      }
      catch( NumberFormatException e ) {
        Logger.getLogger().warn( "Unexpected token in cvs revision: " + sVersion );
      }
    }
    int count = tokens.size();
    int[] parsedTokens = new int[count];
    for( int i = 0; i < count; i++ ) {
      parsedTokens[i] = tokens.get( i ).intValue();
    }
    return parsedTokens;
  }

  /**
   * Inverse of parseVersion: [1, 2, 3] gives "1.2.3", and an empty array gives an empty string.
   */
  public static String getVersion( int[] parsedVersion ) {
    StringBuffer buffer = new StringBuffer();
    for( int i = 0; i < parsedVersion.length; i++ ) {
      buffer.append( parsedVersion[i] );
      if( i < parsedVersion.length - 1 ) {
        buffer.append( '.' );
      }
    }
    return buffer.toString();
  }

  /**
   * Private so the class is used only through its static methods.
   */
  private CVSUtil() {
    /* do nothing */
  }

  /**
   * Used as an index for shifting char.
   */
  private static final int[] SHIFTS = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
    14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 114, 120, 53,
    79, 96, 109, 72, 108, 70, 64, 76, 67, 116, 74, 68, 87, 111, 52, 75, 119, 49, 34, 82,
    81, 95, 65, 112, 86, 118, 110, 122, 105, 41, 57, 83, 43, 46, 102, 40, 89, 38, 103, 45,
    50, 42, 123, 91, 35, 125, 55, 54, 66, 124, 126, 59, 47, 92, 71, 115, 78, 88, 107, 106,
    56, 36, 121, 117, 104, 101, 100, 69, 73, 99, 63, 94, 93, 39, 37, 61, 48, 58, 113, 32,
    90, 44, 98, 60, 51, 33, 97, 62, 77, 84, 80, 85, 223, 225, 216, 187, 166, 229, 189, 222,
    188, 141, 249, 148, 200, 184, 136, 248, 190, 199, 170, 181, 204, 138, 232, 218, 183,
    255, 234, 220, 247, 213, 203, 226, 193, 174, 172, 228, 252, 217, 201, 131, 230, 197,
    211, 145, 238, 161, 179, 160, 212, 207, 221, 254, 173, 202, 146, 224, 151, 140, 196,
    205, 130, 135, 133, 143, 246, 192, 159, 244, 239, 185, 168, 215, 144, 139, 165, 180,
    157, 147, 186, 214, 176, 227, 231, 219, 169, 175, 156, 206, 198, 129, 164, 150, 210,
    154, 177, 134, 127, 182, 128, 158, 208, 162, 132, 167, 209, 149, 241, 153, 251, 237,
    236, 171, 195, 243, 233, 253, 240, 194, 250, 191, 155, 142, 137, 245, 235, 163, 242,
    178, 152
  };

  /**
   * Date format of cvs log revision dates.
   */
  private static final ConcurrentDateFormat DATE_FORMAT =
      new ConcurrentDateFormat( "yyyy/MM/dd HH:mm:ss" ); //$NON-NLS-1$
  static {
    // The slash pattern has no zone field, so the zone set here decides how parsed times are read,
    // and GMT is used.
    DATE_FORMAT.setTimeZone( TimeZone.getTimeZone( "GMT" ) ); //$NON-NLS-1$
  }

  /**
   * Fallback for dates written with dashes and an explicit offset, which the Z field parses, so no
   * zone needs to be set.
   */
  private static final ConcurrentDateFormat DATE_FORMAT_EXT =
      new ConcurrentDateFormat( "yyyy-MM-dd HH:mm:ss Z" ); //$NON-NLS-1$
}
