package com.ellelia.xtest.scontrol.internal.mercurial;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Ignore rules of a Mercurial workspace, read from its .hgignore file.
 * <p>
 * Patterns are regular expressions unless a "syntax: glob" line switches to glob patterns; a
 * "regexp:" or "glob:" prefix sets the syntax of one pattern. A regular expression matches a path
 * when it is found anywhere in it; a glob matches a path when it matches the path or a trailing
 * part of it, starting at a directory boundary, or a parent directory of the path.
 */
public class HgIgnore {

  public static final String HG_IGNORE_FILE = ".hgignore";

  private static final String SYNTAX = "syntax:";
  private static final String GLOB = "glob";
  private static final String REGEXP = "regexp";

  private final List<Pattern> _patterns = new ArrayList<Pattern>();

  /**
   * @param sWorkspace the root directory of the workspace
   */
  public HgIgnore( String sWorkspace ) {
    File file = new File( sWorkspace, HG_IGNORE_FILE );
    if( file.isFile() ) {
      try {
        load( file );
      }
      catch( IOException e ) {
        // Patterns read before the error stay in effect.
        Logger.getLogger().warn( "Cannot read " + file.getAbsolutePath(), e );
      }
    }
  }

  /**
   * @param sRelativePath a path relative to the workspace root, with '/' separators
   * @return <code>true</code> if the path is ignored
   */
  public boolean isIgnored( String sRelativePath ) {
    // Backslashes become '/' so Windows-style paths match too.
    String sPath = sRelativePath.replace( '\\', '/' );
    for( Pattern pattern : _patterns ) {
      if( pattern.matcher( sPath ).find() ) {
        return true;
      }
    }
    return false;
  }

  private void load( File file ) throws IOException {
    BufferedReader reader = new BufferedReader( new InputStreamReader( new FileInputStream( file ), StandardCharsets.UTF_8 ) );
    try {
      String sSyntax = REGEXP;
      String sLine;
      while( (sLine = reader.readLine()) != null ) {
        // '#' starts a comment anywhere on the line, so a pattern cannot hold a literal '#'.
        int iComment = sLine.indexOf( '#' );
        if( iComment >= 0 ) {
          sLine = sLine.substring( 0, iComment );
        }
        sLine = sLine.trim();
        if( sLine.length() == 0 ) {
          continue;
        }
        if( sLine.startsWith( SYNTAX ) ) {
          String sValue = sLine.substring( SYNTAX.length() ).trim();
          // Any value starting with "glob" selects glob and anything else selects regular
          // expressions. The choice applies only to the lines after it.
          sSyntax = sValue.startsWith( GLOB ) ? GLOB : REGEXP;
          continue;
        }
        String sPatternSyntax = sSyntax;
        if( sLine.startsWith( GLOB + ':' ) ) {
          sPatternSyntax = GLOB;
          sLine = sLine.substring( GLOB.length() + 1 );
        }
        else if( sLine.startsWith( REGEXP + ':' ) ) {
          sPatternSyntax = REGEXP;
          sLine = sLine.substring( REGEXP.length() + 1 );
        }
        try {
          // A pattern that fails to compile is logged and skipped, and the remaining lines still
          // load.
          _patterns.add( Pattern.compile( GLOB.equals( sPatternSyntax ) ? globToRegex( sLine ) : sLine ) );
        }
        catch( PatternSyntaxException e ) {
          Logger.getLogger().warn( "Invalid pattern in " + file.getAbsolutePath() + ": " + sLine );
        }
      }
    }
    finally {
      reader.close();
    }
  }

  private static String globToRegex( String sGlob ) {
    // Example: "*.o" becomes "(?:^|/)[^/]*\Q.\E\Qo\E(?:/|$)", which matches "a/b.o" and "b.o/x"
    // but not "b.obj".
    StringBuilder sb = new StringBuilder( "(?:^|/)" );
    for( int i = 0; i < sGlob.length(); i++ ) {
      char c = sGlob.charAt( i );
      if( c == '*' ) {
        // "**" crosses directory separators; a single "*" and "?" do not.
        if( i + 1 < sGlob.length() && sGlob.charAt( i + 1 ) == '*' ) {
          sb.append( ".*" );
          i++;
        }
        else {
          sb.append( "[^/]*" );
        }
      }
      else if( c == '?' ) {
        sb.append( "[^/]" );
      }
      else {
        sb.append( Pattern.quote( String.valueOf( c ) ) );
      }
    }
    sb.append( "(?:/|$)" );
    return sb.toString();
  }
}
