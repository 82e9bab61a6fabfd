/*
 * Runs svn blame -v on one file, either on its base working copy version or as of a given time,
 * and turns the text output into a FileAnnotations object. getAnnotations executes the command and
 * then feeds stdout to parseAnnotateOutput, which is public and static so any blame text can be
 * parsed on its own. Each output line becomes one annotation holding revision, author and a
 * millisecond date, or -1 when the date cannot be read.
 */
package com.ellelia.xtest.scontrol.internal.svn.cmd;

import com.ellelia.xtest.scontrol.api.FileAnnotations;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.ConcurrentDateFormat;

import java.text.ParseException;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * SVN annotate command.
 */
public class SVNAnnotate extends SVNCommand {
  
  /**
   * Creates a new annotate command.
   *
   * @param sPath path to the file for which annotations have to be retrieved
   * @param date the date for which annotations have to be retrieved. If -1,
   * annotations for local version are retrieved.
   * @param sUser the SVN user name
   * @param sPassword the SVN user password
   */
  public SVNAnnotate( String sPath, long date, String sUser, String sPassword, IScmPreferences prefs ) {
    super( sPath, sUser, sPassword, prefs );
    _date = date;
  }

  /**
   * Executes the annotate command and returns annotations data structure.
   *
   * @return file annotations
   * @throws SourceControlException 
   */
  public FileAnnotations getAnnotations() throws SourceControlException {
    executeCommand();
    return parseAnnotateOutput( getStdOut() );
  }
  
  protected String[] getCommand() {
    // -1 selects the @base peg revision; any other value is epoch milliseconds and becomes a
    // braced {date} revision, which is svn's syntax for a revision by time.
    if( _date == -1 ) {
      return createCommand( new String[] { "blame", "-v", quotedPath() + "@base" });
    } else {
      Date date = new Date( _date );
      String sRevision = '{' + DATE_TIME_FORMAT.format( date ) + '}';
      return createCommand( new String[] { "blame", "-v", "-r", sRevision, quotedPath() });
    }
  }
  
  protected String getId() {
    return "blame";
  }
  
  public static FileAnnotations parseAnnotateOutput( String sOutput ) {
    FileAnnotations annots = new FileAnnotations();
    // Splitting on both CR and LF handles either line ending; each non-empty output line yields
    // exactly one annotation.
    StringTokenizer tokenizer = new StringTokenizer( sOutput, "\r\n" );
    while( tokenizer.hasMoreTokens() ) {
      String sLine = tokenizer.nextToken();
      StringTokenizer lineTok = new StringTokenizer( sLine, " " );   
      int lineTokCount = lineTok.countTokens();
      // A line with fewer than four space separated tokens still adds a placeholder with empty
      // revision and author and date -1, keeping annotations in step with file lines.
      if( lineTokCount < 4 ) {
        Logger.getLogger().warn( "Invalid SVN annotate line: " + sLine );
        annots.addLineAnnotation( new FileAnnotations.AnnotationLine( "", -1, "" ));
        continue;
      }
      String sRevision = lineTok.nextToken();
      String sAuthor = lineTok.nextToken();
      String sDate = lineTok.nextToken();
      // Authors may contain spaces: tokens are joined into the author until one looks like a date,
      // so with tokens 12, build, bot and a dashed date the author is build bot.
      while( !isDateToken( sDate ) && lineTok.hasMoreTokens() ) {
        sAuthor += ' ' + sDate;
        sDate = lineTok.nextToken();  
      }
      
      final String sTIME_0 = "00:00:00"; //$NON-NLS-1$
      String sTime = sTIME_0;
      if( lineTok.hasMoreTokens() ) {
        sTime = lineTok.nextToken();
      }
      // The zone token is used only if it starts with + or - followed by a digit; otherwise +0000
      // is assumed, as 00:00:00 is for a missing time.
      String sZone = null;
      if( lineTok.hasMoreTokens() ) {
        String sToken = lineTok.nextToken();
        if( ( sToken.length() > 1 ) && ( sToken.charAt(0) == '+' || sToken.charAt(0) == '-' ) 
             && Character.isDigit( sToken.charAt(1)) ) {
          sZone = sToken;
        }
      }
      if( sZone == null ) {
        sZone = "+0000"; //$NON-NLS-1$
      }
      String sDateTime = sDate + ' ' + sTime + ' ' + sZone;
      long lDate = parseDate( sDateTime );
      FileAnnotations.AnnotationLine alLine = new FileAnnotations.AnnotationLine( sRevision, lDate, sAuthor );
      annots.addLineAnnotation( alLine );
    }
    return annots;
  }
  
  private static boolean isDateToken( String sToken ) {
    // Any token with a slash or dash after its first character counts as a date.
    if( (sToken.indexOf ('/') > 0) || (sToken.indexOf('-') > 0) ) {
      return true;
    } else {
      return false;
    }
  }
  
  private static long parseDate( String sDate ) {
    // Slash dates use DATE_FORMAT2 and others DATE_FORMAT1; a parse failure is logged and leaves
    // -1.
    long lDate = -1;
    try {
      if( sDate.indexOf( '/' ) > 0 ) {
        lDate = DATE_FORMAT2.parse( sDate ).getTime();
      } else {
        lDate = DATE_FORMAT1.parse( sDate ).getTime();
      }
    } catch( ParseException ex ) {
      Logger.getLogger().warn( ex.getMessage() );
    }
    return lDate;
  }
  
  private final static ConcurrentDateFormat DATE_FORMAT1 = new ConcurrentDateFormat( "yyyy-MM-dd HH:mm:ss Z" ); //$NON-NLS-1$
  private final static ConcurrentDateFormat DATE_FORMAT2 = new ConcurrentDateFormat( "yyyy/MM/dd HH:mm:ss Z" ); //$NON-NLS-1$

  private long _date = -1;
}
