package com.ellelia.xtest.common.ui.resource;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.resource.api.IPath;
import com.ellelia.xtest.resource.api.IResource;

import java.io.File;
import java.util.Comparator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Comparator used for sorting {@link IResource} objects
 * by matching their paths with a given path.
 * <P>
 * Matching counts the trailing path segments of the resource that equal the trailing
 * segments of the original path; the more segments match, the better score it gets.
 * This comparator also uses {@link File} object, wrapped by given {@link IResource}.
 * By taking into consideration both {@link IPath} and {@link File} object,
 * this comparator is able to support virtual resources created for outside of a workbench project.
 *
 * The highest scoring result will be placed at the beginning of the sorted collection.
 *
 * Optional cache is used for more efficient computing of paths to external resources.
 */

public final class ResourceComparator implements Comparator<IResource> {

  /** Splitted original path */
  private final String[] _asPathComponents;
  /** Scores for all IResources */
  private final Map<IResource, Integer> _labelScoresMap;
  /** If set to <code>true</code>, file extensions are ignored */
  private boolean _bIgnoreFileExtensions = false;
  /** Path/external location cache */
  private Map<String, String[]> _cache = null;

  /**
   * Creates a ResourceComparator
   * @param sOriginalPath Reference path for matching
   * @param aResources Array of {@link IResource} to sort
   * @param cache Cache of split external locations, keyed by resource path
   */
  public ResourceComparator( String sOriginalPath, IResource[] aResources, Map<String, String[]> cache ) {
    this( PathUtil.splitPath( sOriginalPath ), aResources, false, cache );
  }

  /**
   * Creates a ResourceComparator
   * @param sOriginalPath Reference path for matching
   * @param aResources Array of {@link IResource} to sort
   */
  public ResourceComparator( String sOriginalPath, IResource[] aResources ) {
    this( PathUtil.splitPath( sOriginalPath ), aResources, false );
  }

  /**
   * Creates a ResourceComparator
   * @param asOriginalPath Splitted reference path for matching
   * @param aResources Array of {@link IResource} to sort
   * @param bIgnoreFileExtensions If set to <code>true</code>, last segment's file extension will be ignored
   */
  public ResourceComparator( final String[] asOriginalPath,
                             final IResource[] aResources,
                             final boolean bIgnoreFileExtensions ) {
    this( asOriginalPath, aResources, bIgnoreFileExtensions, null );
  }

  /**
   * Scores are computed here, so the cache has to be set before scoring.
   */
  private ResourceComparator( final String[] asOriginalPath,
                              final IResource[] aResources,
                              final boolean bIgnoreFileExtensions,
                              final Map<String, String[]> cache ) {
    _asPathComponents = asOriginalPath;
    _bIgnoreFileExtensions = bIgnoreFileExtensions;
    _cache = cache;
    // Scores are computed once up front; compare() only looks them up. Null entries are skipped.
    _labelScoresMap = UCollection.createHashMap( aResources.length );
    for( IResource resource : aResources ) {
      if( resource != null ) {
        int score = countScore( resource );
        _labelScoresMap.put( resource, score );
      }
    }
  }

  /**
   * @see java.util.Comparator
   */
  public int compare( IResource object1, IResource object2 ) {
    Integer score1 = _labelScoresMap.get( object1 );
    if( score1 == null ) {
      // Unscored resources get -1 and sort after every scored one.
      score1 = -1;
    }
    Integer score2 = _labelScoresMap.get( object2 );
    if( score2 == null ) {
      score2 = -1;
    }
    // Arguments are reversed so that higher scores sort first.
    return score2.compareTo( score1 );
  }

  /**
   * Returns a matching score for given IResource
   * @param resource Resource that should be assigned the score
   * @return the score - number of matching path segments
   */
  private int countScore( IResource resource ) {
    if( resource == null ) {
      return -1;
    }
    IPath path = resource.getPath();
    if( path == null ) {
      return -1;
    }
    String sPath = path.toExternalForm();
    String[] asResourcePath = path.segments();
    int score1 = countScore( asResourcePath );

    // A cached location skips building a File-based split; the cache key is the resource path's
    // external form.
    if( _cache != null ) {
      String[] asLocation = _cache.get( sPath );
      if( asLocation != null ) {
        return Math.max( score1, countScore( asLocation ) );
      }
    }

    File location = resource.getFile();
    if( location != null ) {
      String sLocation = location.getPath();
      // Splitting with StringTokenizer drops empty tokens, so a leading or doubled separator adds
      // no segment.
      StringTokenizer tokenizer = new StringTokenizer( sLocation, File.separator );
      final int tokensCount = tokenizer.countTokens();
      String[] asLocation = new String[tokensCount];
      for( int i = 0; i < tokensCount; i++ ) {
        asLocation[i] = UString.weakIntern( tokenizer.nextToken() );
      }
      if( _cache != null ) {
        // Stored only when a file location exists; resources without one are re-examined every
        // time.
        _cache.put( UString.weakIntern( sPath ), asLocation );
      }
      int score2 = countScore( asLocation );
      // The better of the workspace path and the file system location wins, which lets resources
      // outside a project still match.
      return Math.max( score1, score2 );
    }
    return score1;
  }

  /**
   * Extended version of match that allows to ignore last segment (resource) file extensions
   */
  private int countScore( String[] asResourcePath ) {
    int result = 0;
    // Segments are compared from the end, and the count stops at the first mismatch. For example,
    // "x/a/b" against "y/a/b" scores 2.
    int length = Math.min( asResourcePath.length, _asPathComponents.length );
    for( int i = 0; i < length; i++ ) {
      String sOriginalToken = _asPathComponents[_asPathComponents.length - i - 1];
      String sResourceToken = asResourcePath[asResourcePath.length - i - 1];
      // Only the last segment, the file name, has its extension stripped.
      if( _bIgnoreFileExtensions && i == 0 ) {
        sOriginalToken = FileUtil.getNoExtensionName( sOriginalToken );
        sResourceToken = FileUtil.getNoExtensionName( sResourceToken );
      }
      if( UString.equals( sOriginalToken, sResourceToken ) ) {
        result++;
      } else {
        break;
      }
    }
    // identical paths score one more than a partial suffix match of the same length
    if( result == length && asResourcePath.length == _asPathComponents.length ) {
      result++;
    }
    return result;
  }
}
