package com.ellelia.xtest.flowanalysis.api.dumping;

import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Texts of source locations: references to them and the source code they cover.
 */
public final class SourceUtil {

  private SourceUtil() {
  }

  /**
   * Returns "file name:line".
   */
  public static String getAnnotatedSourceReference( SourceLocation location ) {
    if( location == null ) {
      return ""; //$NON-NLS-1$
    }
    String sFile = location.getFile() == null ? "" : location.getFile().getName(); //$NON-NLS-1$
    // Only the file name is used, so the same name in different directories gives the same
    // reference. Without a file the result looks like ":12".
    return sFile + ':' + location.getStartLine();
  }

  /**
   * Returns "[start line,offset - end line,offset]".
   */
  public static String createSourceRangeString( SourceLocation location ) {
    // Unlike the neighbouring methods, this one needs a non-null location.
    return "[" + location.getStartLine() + ',' + location.getStartLineOffset() + " - " + location.getEndLine() + ',' //$NON-NLS-1$ //$NON-NLS-2$
           + location.getEndLineOffset() + ']';
  }

  /**
   * Returns the location of the first line of the location (to its end).
   */
  public static SourceLocation getFirstLineSourceLocation( SourceLocation location ) {
    if( location == null || location.getStartLine() == location.getEndLine() ) {
      return location;
    }
    // Integer.MAX_VALUE stands for the end of the line, and getSource clamps it to the line
    // length.
    return new SourceLocation( location.getFile(), location.getStartLine(), location.getStartLineOffset(),
                               location.getStartLine(), Integer.MAX_VALUE, location.getEncoding() );
  }

  /**
   * Returns the location of the last line of the location (from its start).
   */
  public static SourceLocation getLastLineSourceLocation( SourceLocation location ) {
    if( location == null || location.getStartLine() == location.getEndLine() ) {
      return location;
    }
    return new SourceLocation( location.getFile(), location.getEndLine(), 0, location.getEndLine(),
                               location.getEndLineOffset(), location.getEncoding() );
  }

  /**
   * Returns the source code of the location, or null when the file cannot be read.
   */
  public static String getSource( SourceLocation location ) {
    return getSource( location, false );
  }

  /**
   * Returns the source code of the location, optionally up to the end of its last line.
   */
  public static String getSourceExpandedToTheEndOfTheLine( SourceLocation location, boolean bExpand ) {
    return getSource( location, bExpand );
  }

  private static String getSource( SourceLocation location, boolean bToEndOfLine ) {
    List<String> lines = readLines( location );
    // Lines are numbered from 1. A start line outside the file gives null rather than an empty
    // string.
    if( lines == null || location.getStartLine() < 1 || location.getStartLine() > lines.size() ) {
      return null;
    }
    // An end line before the start is read as the start line, and an end line past the file as its
    // last line.
    int iEndLine = Math.min( Math.max( location.getEndLine(), location.getStartLine() ), lines.size() );
    StringBuilder sb = new StringBuilder();
    for( int iLine = location.getStartLine(); iLine <= iEndLine; iLine++ ) {
      String sLine = lines.get( iLine - 1 );
      int iFrom = iLine == location.getStartLine() ? Math.min( Math.max( location.getStartLineOffset(), 0 ), sLine.length() ) : 0;
      // iTo is never below iFrom, so an end offset before the start offset on the same line gives
      // empty text, not an exception.
      int iTo = iLine == iEndLine && !bToEndOfLine ? Math.min( Math.max( location.getEndLineOffset(), iFrom ), sLine.length() )
                                                   : sLine.length();
      if( iLine > location.getStartLine() ) {
        // readAllLines strips line terminators, so lines are rejoined with a newline whatever the
        // file used.
        sb.append( '\n' );
      }
      sb.append( sLine, iFrom, iTo );
    }
    return sb.toString();
  }

  /**
   * Returns the source code of the location with the line breaks and the indentation replaced by
   * single spaces, or "" when the file cannot be read.
   */
  public static String getSourceInOneLine( SourceLocation location ) {
    String sSource = getSource( location );
    return sSource == null ? "" : sSource.replaceAll( "\\s*\\n\\s*", " " ).trim(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  /**
   * Returns the text, or when it is longer than the maximum length, its beginning and its last
   * iTailLength characters joined by "...", so that the result has the maximum length.
   */
  public static String shortenIfLong( String sText, int iMaxLength, int iTailLength ) {
    if( sText == null || sText.length() <= iMaxLength ) {
      return sText;
    }
    // For example, length 100, maximum 20 and tail 5 give 12 head characters, 3 dots and 5 tail
    // characters. A tail longer than iMaxLength - 3 leaves the head empty and makes the result
    // longer than the maximum.
    int iHeadLength = Math.max( iMaxLength - iTailLength - 3, 0 );
    return sText.substring( 0, iHeadLength ) + "..." + sText.substring( sText.length() - iTailLength ); //$NON-NLS-1$
  }

  private static List<String> readLines( SourceLocation location ) {
    File file = location == null ? null : location.getFile();
    if( file == null || !file.isFile() ) {
      return null;
    }
    Charset charset = StandardCharsets.UTF_8;
    if( location.getEncoding() != null && Charset.isSupported( location.getEncoding() ) ) {
      charset = Charset.forName( location.getEncoding() );
    }
    try {
      return Files.readAllLines( file.toPath(), charset );
    } catch( IOException e ) {
      try {
        // ISO-8859-1 decodes every byte, so this retry fails only on read errors, not on malformed
        // text.
        return Files.readAllLines( file.toPath(), StandardCharsets.ISO_8859_1 );
      } catch( IOException e2 ) {
        return null;
      }
    }
  }
}
