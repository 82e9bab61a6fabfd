package com.ellelia.xtest.scontrol.internal.perforce;

import com.ellelia.xtest.common.text.StringUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.RepositoryPath;
import com.ellelia.xtest.scontrol.api.Difference;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.Change;
import com.ellelia.xtest.scontrol.internal.DiffParser;
import com.ellelia.xtest.scontrol.internal.perforce.cmd.Env;
import com.ellelia.xtest.scontrol.internal.perforce.cmd.FileEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 *  Static utility class for parsing p4 diff output.
 */
public final class PerforceDiffParser
{
  /**
   * Any line starting with this marks valid diff output; the first line of parseDiffOutput must
   * start with it, or that line is thrown as the error message.
   */
  private static final String HEADER = "====";
  private static final String INDENTICAL_SUFFIX = "==== identical";

  private static final String CONTENT_SUFFIX = "==== content";

  /**
   * Matches lines ending in "==" as well as "===", since both end with this suffix.
   */
  private static final String EMPTY_SUFFIX = "===";
  private static final String INFO_PREFIX = "info: ";
  private static final String NONE = "<none>";
  private static final String SEPARATOR = " - ";

  private PerforceDiffParser()
  {
    super();
  }

  /**
   * Parses diff2 command result and creates {@link Change} objects.
   *
   * Results from diff2 have different format than from diff.
   * Diff2 doesn't return 'add' or 'delete' prefix and it seems other
   * keywords are not returned:
   *  'fromFile' 'toFile' 'branch' 'integrate' 'abandon'.
   *
   *  Examples of results:
   *
   * <pre>
   * info: //A.text//H #1 - //A.text//H #2 ==== content
   * info: ==== identical
   * info: //J.text//first ../.. ... - //J.text//second ==== identical
   * info: //J.text//second - <none> ==
   * </pre>
   *
   */
  public static List<Change> parseDiff2Output(Env env_, IScmPreferences configuration_, List<String> bufferList_) {
    List<Change> result_ = new ArrayList<Change>();
    for( String sLine_ : bufferList_ ) {
      if( UString.isEmpty( sLine_ ) ) {
        continue;
      }
      // Only lines that start with INFO_PREFIX are considered.
      if(!isInformationLine( sLine_ )) {
        continue;
      }
      // Identical pairs carry no change and are dropped before the suffix checks.
      if(isIdenticalFile( sLine_ )) {
        continue;
      }
      // A content line could also end with EMPTY_SUFFIX, so both checks run and one line may yield
      // two changes; getContentChange can also return null, and that null is added as is.
      if(isContentDifferenceLine( sLine_ )) {
        result_.add( getContentChange(env_, configuration_, sLine_ ) );
      }
      if(isAddRemoveLine( sLine_ )) {
        Change change = getContentAdded(env_, configuration_, sLine_ );
        if( change != null){
          result_.add( change );
        }
      }
    }
    return result_;
  }

  private static Change getContentAdded( Env env_, IScmPreferences configuration_, String sLine_ ) {
    // The suffix removed here is CONTENT_SUFFIX, so an add/remove line keeps its trailing "="
    // characters after the right-hand path.
    sLine_ = StringUtil.removePrefix(sLine_, INFO_PREFIX);
    sLine_ = StringUtil.removePrefix(sLine_, HEADER); // a path may follow "info: " or "info: ===="
    sLine_ = StringUtil.removeSuffix(sLine_, CONTENT_SUFFIX);
    String[] asPaths = sLine_.trim().split( SEPARATOR );
    // split never returns an empty array for this input, so this guard never fires; a single path
    // is enough for an add.
    if( asPaths.length < 1 ) {
      return null;
    }

    if( NONE.equals( asPaths[ 0 ] ) ) {
      return null;
    }

    String sLeftRepositoryPath = removeRevision( asPaths[ 0 ] );
    File file = getFileFromRepositoryPath( env_, configuration_, sLeftRepositoryPath );
    // Only the right-hand repository path slot gets the left path; the left slots stay null.
    return new Change( file, Change.ChangeType.Added, null, null, new RepositoryPath(sLeftRepositoryPath), null );
  }

  private static File getFileFromRepositoryPath( Env env_, IScmPreferences configuration_, String sRepositoryPath ) {
    FileEntry fileEntry = new FileEntry( env_, configuration_, sRepositoryPath );
    return new File( fileEntry.getClientPath() );
  }

  private static String removeRevision( String sPathWithRevision_ ) {
    // Cuts at the first '#' and trims, so "//A.text//H #1" becomes "//A.text//H".
    int hashIndex = sPathWithRevision_.indexOf( "#" );
    if( hashIndex == -1 ) {
      return sPathWithRevision_;
    }
    return sPathWithRevision_.substring( 0, hashIndex ).trim();
  }

  private static Change getContentChange(Env env_, IScmPreferences configuration_, String sLine_) {
    sLine_ = StringUtil.removePrefix(sLine_, INFO_PREFIX);
    sLine_ = StringUtil.removePrefix(sLine_, HEADER); // a path may follow "info: " or "info: ===="
    sLine_ = StringUtil.removeSuffix(sLine_, CONTENT_SUFFIX);
    String[] asPaths = sLine_.trim().split( SEPARATOR );
    // Fewer than two paths means the line has no " - " separator and cannot describe a version
    // pair.
    if( asPaths.length < 2 ) {
      return null;
    }

    String sLeftRepositoryPath = removeRevision( asPaths[ 0 ] );
    String sRightRepositoryPath = removeRevision( asPaths[ 1 ] );
    // The local file is resolved from the left path, while both depot paths are kept on the
    // change.
    File file = getFileFromRepositoryPath( env_, configuration_, sLeftRepositoryPath );
    return new Change( file, Change.ChangeType.Version, new RepositoryPath(sLeftRepositoryPath), null, new RepositoryPath(sRightRepositoryPath), null );
  }

  private static boolean isAddRemoveLine( String sLine_ ) {
    return sLine_.endsWith( EMPTY_SUFFIX );
  }

  private static boolean isContentDifferenceLine( String sLine_ ) {
    return sLine_.endsWith( CONTENT_SUFFIX );
  }

  private static boolean isIdenticalFile( String sLine_ ) {
    return sLine_.endsWith( INDENTICAL_SUFFIX );
  }

  private static boolean isInformationLine( String sLine_ ) {
    return sLine_.startsWith( INFO_PREFIX );
  }

  /**
   * Parses the output of Perforce difference or diff command.
   *
   * @param  lines_  The output, as an array list of strings where each string
   *               contains one line.
   *
   * @return list of Difference objects
   *
   * @throws SourceControlException if parsing errors occur
   */
  static public List<Difference> parseDiffOutput( List<String> lines_ ) throws SourceControlException {

    List<Difference> diffs = new ArrayList<Difference>();

    int listSize = lines_.size();
    if( listSize == 0 ) {
      return diffs;
    }

    // Verify that the output is not an error message.

    String sHeaderLine = lines_.get( 0 );
    // Callers may pass null entries, so the header is checked before startsWith.
    if( sHeaderLine == null ) {
      throw new SourceControlException( "Null header line" );
    }
    if( !sHeaderLine.startsWith( HEADER ) ) {
      throw new SourceControlException( sHeaderLine );
    }

    // Create differences from the remained lines.
    for( int i = 1; i < listSize; ++i ) {
      String line = lines_.get( i );

      if( line != null ) {
        line = line.trim();
        if( !UString.isEmpty( line ) ) {
          Difference diff = DiffParser.parseDiffLine( line );
          
          if( diff != null ) {
            diffs.add( diff );
          }
        }
      }
    }

    return diffs;
  }

}
