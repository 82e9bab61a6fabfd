/*
 * Filters lists of local files against the ignore file named by the given Env. The constructor
 * reads that file once and sorts its lines into ignore patterns and "!"-prefixed re-include
 * patterns, compiling each group into a matcher. excludeIgnored then drops any file whose own
 * name, or the name of any parent folder, matches an ignore pattern but no re-include pattern. If
 * the file is unset, missing or unreadable, or has no ignore patterns, the input array comes back
 * unchanged.
 */
package com.ellelia.xtest.scontrol.internal.perforce;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.matchers.WildcardMatcher;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.internal.perforce.cmd.Env;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles P4IGNORE file of a client.
 */
public class P4IgnoreEngine {

  /**
   * Built from the lines without "!"; null means nothing is ignored, which excludeIgnored checks
   * before any matching.
   */
  private WildcardMatcher _negativeMatcher = null;
  /**
   * Built from the "!" lines; null when there are none, so isIgnored then treats it as matching
   * nothing.
   */
  private WildcardMatcher _positiveMatcher = null;

  public P4IgnoreEngine( Env env ) {
    try {
      initialize( env );
    }
    catch( IOException e ) {
      Logger.getLogger().error( "Cannot initialize P4IGNORE engine.", e );
    }
  }

  public File[] excludeIgnored( File[] aLocalPaths ) {
    if( _negativeMatcher == null ) {
      // quick check
      return aLocalPaths;
    }
    List<File> filteredList = new ArrayList<File>();
    for( File tested : aLocalPaths ) {
      if( isIgnored( tested ) ) {
        // excluded
        Logger.getLogger().debug( "Ignore file pattern matched for " + tested.getPath() );
      }
      else {
        // valid
        filteredList.add( tested );
      }
    }
    // Kept files stay in their input order.
    return filteredList.toArray( new File[filteredList.size()] );
  }

  private boolean isIgnored( File tested ) {

    // the file or any of its parent folders may match
    do {
      // Each level is tested by its name alone, so with patterns *.tmp and !keep.tmp, a/x.tmp is
      // dropped, a/keep.tmp is kept, and a pattern build drops everything under any folder named
      // build.
      String sName = tested.getName();
      if( UString.isNonEmpty( sName ) &&
          _negativeMatcher.matches( sName ) &&
          (_positiveMatcher == null || !_positiveMatcher.matches( sName )) ) {
        return true;
      }
      tested = tested.getParentFile();
    } while( tested != null );

    return false;
  }

  private void initialize( Env env ) throws IOException {
    // find the P4IGNORE file
    String sIgnoreFile = env.getIgnore();
    if( UString.isEmptyTrimmed( sIgnoreFile ) ) {
      // none
      Logger.getLogger().debug( "No P4IGNORE set for " + env.toString() );
      return;
    }

    File file = new File( sIgnoreFile );
    if( !file.isFile() ) {
      Logger.getLogger().warn( "P4IGNORE file does not exist: " + sIgnoreFile );
      return;
    }

    Logger.getLogger().debug( "Initializing for P4IGNORE file: " + sIgnoreFile );

    List<String> negativePatterns = new ArrayList<String>();
    List<String> positivePatterns = new ArrayList<String>();

    for( String sLine : UIO.toLines( file ) ) {
      sLine = sLine.trim();
      if( sLine.startsWith( "#" ) || sLine.length() <= 0 ) { //$NON-NLS-1$
        // comment or empty line
        continue;
      }
      if( sLine.startsWith( "!" ) ) { //$NON-NLS-1$
        // The "!" is cut off and the rest trimmed before storing.
        sLine = sLine.substring( 1 ).trim();
        positivePatterns.add( sLine );
      }
      else {
        negativePatterns.add( sLine );
      }

    }
    if( !negativePatterns.isEmpty() ) {
      _negativeMatcher = new WildcardMatcher( negativePatterns.toArray( new String[negativePatterns.size()] ) );
    }
    if( !positivePatterns.isEmpty() ) {
      _positiveMatcher = new WildcardMatcher( positivePatterns.toArray( new String[positivePatterns.size()] ) );
    }
  }
}
