package com.ellelia.xtest.scontrol.internal.perforce;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.collections.CountMap;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * A utility class to compute branch name based on branching integration records.
 */
public class BranchNameComputer
{
  /**
   * An algorithm to be used.
   */
  public enum BranchNameImpl {
    ShortestSimple, ShortestWithAddin, MostFrequentWithAddin
  }

  /**
   * This system property can be set to manually choose one of available algorithms. 
   */
  public static final String BRANCH_NAME_ALGORITHM = "scontrol.perforce.branchNameAlgorithm";
  
  /**
   * Chosen once at class load; later changes to the system property have no effect.
   */
  private static final BranchNameImpl GLOBAL_ALGORITHM;
  static {
    // An unknown property value is logged and falls back to the default instead of failing class
    // loading.
    BranchNameImpl toUse = null;
    String sUserSet = System.getProperty( BRANCH_NAME_ALGORITHM );
    if( sUserSet != null ) {
      try {
        toUse = BranchNameImpl.valueOf( sUserSet );
      }
      catch( IllegalArgumentException iae ) {
        List<BranchNameImpl> available = Arrays.asList( BranchNameImpl.values() );
        Logger.getLogger().error( "No such algorithm: " + sUserSet + ", use one of: " + available, iae );
      }
    }
    if( toUse == null ) { // set default only if user didn't set it
      toUse = BranchNameImpl.MostFrequentWithAddin;
    }
    Logger.getLogger().info( "Perforce is using an algorithm to compute branch names: " + toUse
      + ", system property val: " + sUserSet );
    GLOBAL_ALGORITHM = toUse;
  }

  private final BranchNameImpl _algorithm;

  public BranchNameComputer() {
    this( GLOBAL_ALGORITHM );
  }
  
  public BranchNameComputer( BranchNameImpl algorithm ) {
    _algorithm = algorithm;
  }

  /**
   * Returns the first branch source for repositoryPath in the integrations list. List should be
   * sorted from higher to lower change number. Note that there can be more than one
   * 'moved from' record for given path but usually first one (the highest change number) is enough to
   * compute branch name.
   *
   * @return null if no branch was found.
   */
  public String findFileBranchName( List<IntegrationRecord> integrations, IRepositoryPath repositoryPath ) {
    for( IntegrationRecord record : integrations ) {
      if( record.getType().isIntegrationFrom() && record.getPath1().equals( repositoryPath.toExternalForm() ) ) {
        return findBranchName( record );
      }
    }
    return null;
  }

  /**
   * Returns the branch source for repositoryPath computed from the integrations list.
   * Note: List should be sorted from higher to lower change number.
   * Note that there can be more than one 'moved from' record for given path.
   *
   * @return null if no branch was found.
   */
  public String findDirBranchName( List<IntegrationRecord> integrations, IRepositoryPath repositoryPath ) {
    // Both "Shortest" variants use the fewest-segments selection; only the branch-name extraction
    // differs between them.
    switch( _algorithm ) {
      case MostFrequentWithAddin:
        return findDirBranchNameImpl2( integrations, repositoryPath );
      default:
        return findDirBranchNameImpl1( integrations, repositoryPath );
    }
  }
  
  /**
   * Picks the candidate with the fewest path segments.
   */
  private String findDirBranchNameImpl1( List<IntegrationRecord> integrations, IRepositoryPath repositoryPath ) {
    String sCandidate = null;
    int candidateSegmentsCount = Integer.MAX_VALUE;
    for( IntegrationRecord record : integrations ) {
      
      // Moves are skipped since a renamed directory is not a branch.
      if( record.getType().isIntegrationFrom() && record.getType() != IntegrationRecord.Type.MovedFrom ) {
        String sResult = findBranchName( record );
        // Rejects results equal to the record's own path or the queried path, as those name no
        // separate branch.
        if( sResult != null && sResult.equals( sCandidate ) == false && record.getPath1().equals( sResult ) == false && repositoryPath.toDisplayForm().equals( sResult ) == false ) {
          String[] split = PerforceSourceControl.splitRepositoryPath( sResult );
          int thisCount = split.length;
          // Strict less-than keeps the earliest record on ties, which is the highest change number
          // for a sorted list.
          if (thisCount < candidateSegmentsCount) {
            candidateSegmentsCount = thisCount;
            sCandidate = sResult;
            Logger.getLogger().debug("Choosing candidate for branch name " + sCandidate + " from integration record: " + record.toString() );
          }
        }        
      }
    }

    return sCandidate;
  }

  private String findDirBranchNameImpl2( List<IntegrationRecord> integrations, IRepositoryPath repositoryPath ) {
    CountMap<String> results = new CountMap<String>();

    // Duplicate paths are collapsed first so repeated records do not inflate counts.
    integrations = PerforceIntegrationsParser.uniquePathsList( integrations );
    for( IntegrationRecord record : integrations ) {
      // Both directions of integration are counted here, which checkRecordTypeAllowed permits for
      // this algorithm.
      if( record.getType() != IntegrationRecord.Type.MovedFrom && record.getType() != IntegrationRecord.Type.MovedInto  ) {
        String sResult = findBranchName( record );
        if( sResult != null && record.getPath1().equals( sResult ) == false && repositoryPath.toDisplayForm().equals( sResult ) == false ) {
          results.count( sResult );
        }
      }
    }

    if( results.isEmpty() ) {
      return null;
    }
    else if( results.isTieOnTop() ) {
      Logger.getLogger().debug( "Got a tied counts for " + repositoryPath.toDisplayForm() + ", choosing the longest candidate from " + results.toString() );
      return getLongestFromTop( results );
    }
    else {
      return results.getTopKey();
    }
  }
  
  private static String getLongestFromTop( CountMap<String> results ) {
    String sResult = null;
    final int topCount = results.getTopCount();
    // Keys are assumed sorted by descending count, so the loop stops at the first lower count.
    for( String sKey : results.getSortedKeys() ) {
      if( results.getCount( sKey ) < topCount ) {
        break;
      }
      else {
        if( sResult == null || sResult.length() < sKey.length() ) {
          sResult = sKey;
        }
      }
    }
    if( sResult == null ) {
      // on the safe side, if we got here, the result should be handled by the preceding case
      sResult = results.getTopKey();
    }
    return sResult;
  }

  public String findBranchName( IntegrationRecord record ) {
    checkRecordTypeAllowed( record );
    
    switch( _algorithm ) {
      case ShortestSimple:
        return findBranchNameImpl1( record );
      default: // for other put traversal algorithm based on source dependencies
        return findBranchNameImpl2( record );
    }
  }

  private void checkRecordTypeAllowed( IntegrationRecord record ) {
    switch( _algorithm ) {
      case MostFrequentWithAddin:
        break;
      default:
        // The ShortestSimple and ShortestWithAddin algorithms only accept "from" records.
        if( record.getType().isIntegrationFrom() == false ) {
          throw new IllegalArgumentException( "Only source branching record can be used to compute branch name in this algorithm. Record is " + record );        
        }
        break;
    }
    
  }

  /**
   * Strips the common path suffix of the two paths and returns the remaining part of the first path.
   */
  private static String findBranchNameImpl1( IntegrationRecord record ) {
    String sThisPath = record.getPath1();
    String sSourcePath = record.getPath2();
    int iThis = sThisPath.lastIndexOf( '/' );
    int iSource = sSourcePath.lastIndexOf( '/' );
    // Walks back one segment at a time; for "//d/rel/a/x" vs "//d/main/a/x" the suffixes "/x" and
    // "/a" match, then "/rel" differs, giving "//d/rel".
    while( iThis >= 0 && iSource >= 0 ) { // always true for perforce
      String sThisToken = sThisPath.substring( iThis );
      String sSourceToken = sSourcePath.substring( iSource );
      if( !sThisToken.equals( sSourceToken ) ) {
        return sThisPath;
      }
      sThisPath = sThisPath.substring( 0, iThis );
      sSourcePath = sSourcePath.substring( 0, iSource );
      iThis = sThisPath.lastIndexOf( '/' );
      iSource = sSourcePath.lastIndexOf( '/' );
    }
    // Reached when one path runs out of segments before a differing token is found, so no branch
    // can be told apart.
    return null;
  }

  /**
   * Computes the common prefix and the common suffix between the directories of the two paths
   * of the record. The part of the first path between them, preceded by the common prefix, is the
   * branch name. If one of the paths is fully consumed by the prefix and suffix, the first token
   * of the common suffix is appended so that the result still identifies the branch.
   * 
   * @see IntegrationRecord
   */
   private static String findBranchNameImpl2( IntegrationRecord record ) {
    String sThisPath = record.getPath1();
    String sSourcePath = record.getPath2();

    LinkedList<String> thisPath = split( sThisPath );
    LinkedList<String> sourcePath = split( sSourcePath );

    // The last element is the file or leaf name, so only directories are compared.
    thisPath.removeLast();
    sourcePath.removeLast();

    LinkedList<String> commonStart = new LinkedList<String>();
    LinkedList<String> commonEnd = new LinkedList<String>();

    while( !thisPath.isEmpty() && !sourcePath.isEmpty() ) {
      String thisToken = thisPath.getFirst();
      String sourceToken = sourcePath.getFirst();
      if( !thisToken.equals( sourceToken ) ) {
        break;
      }
      commonStart.add( thisToken );
      thisPath.removeFirst();
      sourcePath.removeFirst();
    }

    // Paths of "this" that lie fully within the common prefix yield the prefix itself.
    if( thisPath.isEmpty() ) {
      return join( commonStart );
    }

    while( !thisPath.isEmpty() && !sourcePath.isEmpty() ) {
      String thisToken = thisPath.getLast();
      String sourceToken = sourcePath.getLast();
      if( !thisToken.equals( sourceToken ) ) {
        break;
      }
      commonEnd.addFirst( thisToken );
      thisPath.removeLast();
      sourcePath.removeLast();
    }

    // E.g. "//d/rel/a/b" vs "//d/a/b": prefix [d], "this" keeps rel, source is used up, so "a" is
    // appended giving "//d/rel/a".
    boolean bNeedsAdditionalToken = thisPath.isEmpty() || sourcePath.isEmpty();

    thisPath.addAll( 0, commonStart );
    if( bNeedsAdditionalToken && !commonEnd.isEmpty() ) {
      String sAdditional = commonEnd.getFirst();
      thisPath.add( sAdditional );
    }
    return join( thisPath );
  }

  /**
   * Starts with two slashes to form a depot path such as "//d/rel".
   */
  private static String join( List<String> path ) {
    StringBuilder sb = new StringBuilder();
    sb.append( '/' );
    for( String sToken : path ) {
      sb.append( '/' ).append( sToken );
    }
    return sb.toString();
  }

  private static LinkedList<String> split( String sThisPath ) {
    String[] as = PathUtil.splitPath( sThisPath, String.valueOf( '/' ) );
    return new LinkedList<String>( Arrays.asList( as ) );
  }

}
