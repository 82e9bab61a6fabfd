package com.ellelia.xtest.resource.api.util;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.resource.api.IPath;
import com.ellelia.xtest.resource.api.IResource;

import java.io.File;
import java.util.Comparator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This is a {@link Comparator} that can compare {@link IResource} objects against their logical and physical
 * paths. 
 */
public final class ResourceComparator implements Comparator<IResource>
{
  /**
   * Create a resource comparator.
   * @param sOriginalPath the original path as it was defined.
   * @param aResources the resources to compare.
   */
  public ResourceComparator( String sOriginalPath, final IResource[] aResources )
  { this( PathUtil.splitPath( sOriginalPath ), aResources, false ); }

  /**
   * Create a resource comparator.
   * @param asOriginalPath the original path as it was defined.
   * @param aResources the resources to compare.
   * @param bIgnoreFileExtensions if true and the last path segment is a file name then ignore file extensions
   * in the scoring.
   */
  public ResourceComparator( String[] asOriginalPath, final IResource[] aResources, boolean bIgnoreFileExtensions )
  {
    // The array is kept by reference, not copied; scoring reads it from the last element
    // backwards.
    _asPathComponents = asOriginalPath;
    _bIgnoreFileExtensions = bIgnoreFileExtensions;
    // Scores are computed once here, so compare only does map lookups and resources added after
    // construction score -1.
    _labelScoresMap = UCollection.createHashMap( aResources.length );
    
    for( IResource resource :  aResources ) {
      // Null entries get no score; compare then treats them as -1, which sorts them last.
      if( resource != null ){
        int score = countScore(resource);
        _labelScoresMap.put( resource, score );
      }
    }
  }
  

  /** NON-JAVADOC: See {@link Comparator#compare}. */
  @Override
  public int compare(IResource object1, IResource object2 )
  {
    // A resource that was not scored at construction falls back to -1 and sorts after every scored
    // one.
    Integer score1 = _labelScoresMap.get( object1 );
    if( score1 == null ){
      score1 = -1;
    }
    Integer score2 = _labelScoresMap.get( object2 );
    if(score2 == null){
      score2 = -1;
    }
    // Arguments are reversed so higher scores come first, giving a descending sort with the best
    // match at index 0.
    return score2.compareTo( score1 );
  }
  
  /**
   * Get the number of matching path components with the given resources path.
   * @param resource the resource to check.
   * @return the number of matching path components. If the resource path completely matches the path then
   * an extra score for the actual file name is added. -1 is returned for an invalid resource.
   */
  private int countScore(IResource resource) 
  {
    if(null == resource){
      return -1;
    }
    IPath path = resource.getPath();
    if(null == path){
      return -1;
    }
    // The logical workspace path is scored first; the file system location can only raise the
    // score, never lower it.
    String[] asResourcePath = path.segments();
    int score1 = countScore( asResourcePath );
    
    //Check if there is Filesystem location that might have more info, and take the better score. 
    File location = resource.getFile();
    if(null != location){
      String sLocation = location.getPath();
      // Splitting on the platform separator drops empty tokens, so a leading root separator adds
      // no segment.
      StringTokenizer tokenizer = new StringTokenizer( sLocation, File.separator );
      int tokensCount = tokenizer.countTokens();
      String[] asLocation = new String[tokensCount];
      for(int i = 0; i < tokensCount; i++){
        asLocation[i] = tokenizer.nextToken();
      }
      
      int score2 = countScore( asLocation );
      // Takes the better of the logical and physical scores; for example a logical score of 1 and
      // a location score of 3 gives 3.
      return Math.max( score1, score2 );
    }
    return score1;
  }
  
  
  /**
   * Get the number of matching path components and return as the score.
   * @param asResourcePath the resource path to compare with.
   * @return the number of matching components plus one if if the file names match
   */
  private int countScore( String[] asResourcePath )
  {
    int result = 0;
    // Segments are matched from the end, so the file name is compared first and then each parent
    // until the first mismatch.
    int length = Math.min( asResourcePath.length, _asPathComponents.length );
    for( int i = 0; i < length; i++ ){
      String sOriginalToken = _asPathComponents[_asPathComponents.length - i - 1];
      String sResourceToken = asResourcePath[asResourcePath.length - i - 1];
      // Only index 0, the last segment, has its extension removed when extensions are ignored.
      if( _bIgnoreFileExtensions && i == 0 ){
        sOriginalToken = FileUtil.getNoExtensionName( sOriginalToken );
        sResourceToken = FileUtil.getNoExtensionName( sResourceToken );
      }
      if( sOriginalToken.equals( sResourceToken ) ){
        result++;
      } else {
        break;
      }
    }
    
    if( result == length && asResourcePath.length == _asPathComponents.length ){
      result++;
    }
    
    return result;
  }
  
  
// attributes 
  private final String[] _asPathComponents;
  private final Map<IResource, Integer> _labelScoresMap;
  private boolean _bIgnoreFileExtensions = false;
  private static final char EXTENSION_SEPARATOR = '.';
}
