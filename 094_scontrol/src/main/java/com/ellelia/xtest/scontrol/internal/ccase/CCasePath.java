package com.ellelia.xtest.scontrol.internal.ccase;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a ClearCase path. The paths in ClearCase are represented by components, each
 * component is a piece of the path, for example a path "aaa/bbb/ccc.txt" would be split into:
 * "aaa", "bbb" and "ccc.txt".
 * 
 */
public class CCasePath implements IRepositoryPath {

  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * An array containing segments.
   */
  private final PathSegment[] _aSegments;

  /**
   * The extended path suffix for ClearCase.
   */
  private static final String SEP = "@@";

  /**
   * The general version separator.
   */
  private static final char CHAR_SLASH = '/';
  
  /**
   * A special segment representing the root of a VOB.
   */
  private static final String VOB_ROOT = ".";

  /**
   * The constructor.
   * 
   * @param asSegments The names of segments (elements) which constitute the file path.
   * @param asRevisions The revisions of segments which constitute the file path.
   */
  public CCasePath( String[] asSegments, String[] asRevisions ) {
    // Segments are built into a list first because VOB-root entries without a real revision are
    // dropped, so the final array can be shorter than asSegments.
    List<PathSegment> segments = new ArrayList<PathSegment>();

    // A null segment array yields an empty path; asRevisions is only read inside the loop, so it
    // may be null only when there are no segments.
    int length = asSegments != null ? asSegments.length : 0;

    for( int i = 0; i < length; i++ ) {
      String sName = asSegments[ i ];
      String sRevision = null;
      String sBranch = null;
      // Revisions may be shorter than segments or hold nulls; such segments get no branch.
      if( i < asRevisions.length && asRevisions[ i ] != null ) {
        sRevision = asRevisions[ i ];
        sBranch = CCaseUtil.getBranchName( sRevision );
      }

      // do not allow for empty revision in case of VOB roots like "/<VOB name>@@" in the relative
      // path
      if( !VOB_ROOT.equals( sName ) || (!UString.isEmpty( sRevision ) && !CCaseUtil.isRootRevision( sRevision )) ) {
        // A "." segment is kept only when it has a non-empty, non-root revision; other names are
        // always kept.
        segments.add( new PathSegment( sName, sBranch ) );
      }
    }
    _aSegments = segments.toArray( new PathSegment[ segments.size() ] );
  }

  /**
   * Private constructor.
   * 
   * @param aSegments An array containing the path segments.
   */
  private CCasePath( PathSegment[] aSegments ) {
    // Used by parse; the array is stored as given, not copied.
    _aSegments = aSegments;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equalsPath( IRepositoryPath path ) {
    return equals( path );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getFileName() {
    // An empty path has no file name and yields "" rather than failing on index -1.
    if( UArrays.isEmpty( _aSegments ) ) {
      return "";
    }
    return _aSegments[ _aSegments.length - 1 ].getName();
  }

  /**
   * The display form is the VOB relative path.
   * {@inheritDoc}
   */
  @Override
  public String toDisplayForm() {
    return getVobRelativePath();
  }

  /**
   * Prints a relative VOB path of the resource.
   * 
   * @return The relative VOB path.
   */
  public String getVobRelativePath() {
    StringBuffer sb = new StringBuffer();
    for( int i = 0; i < _aSegments.length; i++ ) {
      String sName = _aSegments[ i ].getName();
      // "." segments are skipped, but the slash after the previous segment is still written, so a
      // trailing "." can leave a trailing slash.
      if( !VOB_ROOT.equals( sName ) ) {
        sb.append( sName );
        if( i < _aSegments.length - 1 ) {
          sb.append( CHAR_SLASH );
        }
      }
    }
    return sb.toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toExternalForm() {
    StringBuilder sb = new StringBuilder();
    String sCurrentBranch = null;
    for( int i = 0; i < _aSegments.length; i++ ) {
      PathSegment segment = _aSegments[ i ];

      // omit starting from a VOB root
      if( !VOB_ROOT.equals( segment.getName() ) || !UString.isEmpty( segment.getBranch() ) ) {
        // The branch suffix is written only when it differs from the last one written, so
        // "a@@[b]/c@@[b]" shortens to "a@@[b]/c".
        if( sCurrentBranch == null || !sCurrentBranch.equals( segment.getBranch() ) ) {
          sb.append( segment.toString() );
          sCurrentBranch = segment.getBranch();
        } else {
          sb.append( segment.getName() );
        }
        if( i < _aSegments.length - 1 ) {
          sb.append( CHAR_SLASH );
        }
      }
    }
    return sb.toString();
  }

  /**
   * Creates a CCase path from a string representation.
   * 
   * @param sPath The path to parse
   * @return A CCasePath
   */
  public static CCasePath parse( String sPath ) {
    File file = new File( sPath );
    if( file.isAbsolute() ) {
      return null;
    }

    List<PathSegment> segments = new ArrayList<PathSegment>();
    sPath = SourceControlUtil.normalizeSeparators( sPath, CHAR_SLASH );

    // Both separators are searched on each pass; whichever comes first decides how far the next
    // segment reaches.
    int idx1 = sPath.indexOf( SEP );
    int idx2 = sPath.indexOf( CHAR_SLASH );
    String sCurrentBranch = null;
    // Index 0 does not count as found, so a leading "@@" or "/" ends the loop and the rest is
    // taken as one trailing segment.
    while( idx1 > 0 || idx2 > 0 ) {
      int endIdx = 0;
      if( idx1 > 0 && (idx2 < 0 || idx1 < idx2) ) {
        // this is a path segment which has a branch specified
        endIdx = sPath.indexOf( ']', idx1 ) + 1;
      } else {
        // this is a simple path segment (up to end of the string or next '/')
        endIdx = idx2;
      }
      PathSegment segment = new PathSegment( sPath.substring( 0, endIdx ) );
      // A segment with no branch inherits the branch of the one before, matching the shortened
      // form that toExternalForm writes.
      if( segment.getBranch() == null && sCurrentBranch != null ) {
        // set to previous branch if current not specified
        segment.setBranch( sCurrentBranch );
      }
      segments.add( segment );
      sCurrentBranch = segment.getBranch();
      if( endIdx < sPath.length() ) {
        // Skips the one character after the segment, which is expected to be the '/' separator.
        sPath = sPath.substring( endIdx + 1 );
      } else {
        sPath = "";
        break;
      }
      idx1 = sPath.indexOf( SEP );
      idx2 = sPath.indexOf( CHAR_SLASH );
    }
    // Whatever follows the last separator becomes the final segment, unless it is blank.
    if( UString.isNonEmptyTrimmed( sPath ) ) {
      PathSegment segment = new PathSegment( sPath );
      segments.add( segment );
    }
    PathSegment[] aSegments = segments.toArray( new PathSegment[ segments.size() ] );
    return new CCasePath( aSegments );
  }

  /**
   * Builds a file version extended path based on the current branch/path. The separator between the
   * file name and the version suffix is as specified in the <code>sExtendedSuffix</code> parameter.
   * If <code>sFileVersion</code> is <code>null</code> then the latest version on the current
   * branch is used for the last element, if a branch is known.
   * 
   * @param sExtendedSuffix The ClearCase extended path suffix (default is set to '@@' separator).
   * @param sFileVersion the file version, if specified.
   * @return the full extended path.
   */
  public String getFullVersionedPath( String sExtendedSuffix, String sFileVersion ) {
    StringBuffer sb = new StringBuffer();
    String sCurrentBranch = null;
    for( int i = 0; i < _aSegments.length; i++ ) {
      sb.append( _aSegments[ i ].getName() );

      String sVersion = null;
      if( i == _aSegments.length - 1 ) {
        // last file (append file version if specified)
        sVersion = sFileVersion;

        // Only the last segment falls back to LATEST on the nearest branch seen before it, and
        // only when no version was passed in.
        if( sVersion == null && sCurrentBranch != null ) {
          // set default to latest version for parent branch
          sVersion = sCurrentBranch + "/LATEST";
        }
      } else {
        String sBranch = _aSegments[ i ].getBranch();
        if( sBranch != null ) {
          sVersion = sBranch + "/LATEST";
          sCurrentBranch = sBranch;
        }
      }
      // Segments with no branch get no suffix at all, so the plain name is written.
      if( UString.isNonEmpty( sVersion ) ) {
        sb.append( sExtendedSuffix );
        sb.append( sVersion );
      }
      if( i < _aSegments.length - 1 ) {
        sb.append( CHAR_SLASH );
      }
    }

    return SourceControlUtil.normalizeSeparators( sb.toString(), CHAR_SLASH );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object obj ) {
    if( !(obj instanceof CCasePath) ) {
      return false;
    }
    CCasePath other = (CCasePath)obj;
    // Equality and hashCode both use the external form, so two paths that differ only in repeated
    // branches written out are still equal.
    return this.toExternalForm().equals( other.toExternalForm() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    return toExternalForm().hashCode();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return toExternalForm();
  }

  /**
   * A helper class for representing a path segment within the CCasePath object.
   * 
   * 
   */
  private static final class PathSegment {

    /** the path segment name. */
    private String _sName = null;

    /** the branch. */
    private String _sBranch = null;

    /**
     * Constructor for an existing path segment.
     * 
     * @param sSegment the path segment string.
     */
    private PathSegment( String sSegment ) {
      int idx = sSegment.indexOf( SEP );
      if( idx > 0 ) {
        _sName = sSegment.substring( 0, idx );
        // Skips "@@[" and drops the final character, so "f@@[main]" yields the branch "main"; the
        // segment must end with ']'.
        _sBranch = sSegment.substring( idx + SEP.length() + 1, sSegment.length() - 1 );
      } else {
        _sName = sSegment;
        _sBranch = null;
      }
    }

    /**
     * Constructor for a path segment.
     * 
     * @param sName The name of a file system element (file or a directory).
     * @param sBranch The ClearCase branch representing this resource
     */
    private PathSegment( String sName, String sBranch ) {
      _sName = sName;
      _sBranch = sBranch;
    }

    /**
     * Getter for name segment.
     * 
     * @return The segment name.
     */
    private String getName() {
      return _sName;
    }

    /**
     * Getter for branch.
     * 
     * @return The branch.
     */
    private String getBranch() {
      return _sBranch;
    }

    /**
     * Setter for branch.
     * 
     * @param sBranch the branch value to set.
     */
    private void setBranch( String sBranch ) {
      _sBranch = sBranch;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append( _sName );
      if( _sBranch != null ) {
        sb.append( SEP );
        sb.append( '[' );
        sb.append( _sBranch );
        sb.append( ']' );
      }
      return sb.toString();
    }
  }

}
