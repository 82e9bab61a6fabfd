package com.ellelia.xtest.scontrol.internal.perforce;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.collections.CountMap;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Utility to compute branch names for dir and files. <br/> Branch - is a dir in Perforce.
 * 
 */
public class BranchNameComputer {
  private final BranchNameImpl _algorithm;

  /**
   * One of a BRANCH_NAME_ALGORITHM values
   */
  public enum BranchNameImpl {
    ShortestSimple, ShortestWithAddin, MostFrequentWithAddin
  }

  /**
   * Use system property -Dname=value with one of a BRANCH_NAME_ALGORITHM values
   */
  static public final String BRANCH_NAME_ALGORITHM =
                                                   "scontrol.perforce.branchNameAlgorithm";
  private final static BranchNameImpl GLOBAL_ALGORITHM;
  static {
    // The property is read once when the class loads. An unknown name is logged and replaced by
    // MostFrequentWithAddin, so a later change to the property has no effect.
    String sUserSet = System.getProperty(BRANCH_NAME_ALGORITHM);
    BranchNameImpl toUse = null;
    if (sUserSet != null) {
      try {
        toUse = BranchNameImpl.valueOf(sUserSet);
      } catch (IllegalArgumentException e) {
        List<BranchNameImpl> available = Arrays.asList(BranchNameImpl.values());
        Logger.getLogger()
              .error("No such algorithm: " + sUserSet + ", use one of: " + available, e);
      }
    }
    if (toUse == null) {
      // use default algorithm
      toUse = BranchNameImpl.MostFrequentWithAddin;
    }
    Logger.getLogger()
          .info("Perforce using algorithm to compute branch names: " + toUse
                + ", system property val: "
                + sUserSet);
    GLOBAL_ALGORITHM = toUse;
  }

  /**
   * Will use default algorithm to search.
   */
  public BranchNameComputer() {
    this(GLOBAL_ALGORITHM);
  }

  /**
   * Allows specify exact implementation of algorithm.
   * 
   * @param algorithm one of a BRANCH_NAME_ALGORITHM values
   */
  public BranchNameComputer(BranchNameImpl algorithm) {
    _algorithm = algorithm;
  }

  /**
   * Will return integration source for given file path.
   * 
   * @param integrations the history list
   * @param repositoryPath full path of target file.
   * @return null if no integration history for given file, or none was found.
   */
  public String findFileBranchName(List<IntegrationRecord> integrations,
                                   IRepositoryPath repositoryPath) {
    for (IntegrationRecord record : integrations) {
      if (record.getType().isIntegrationFrom()
          && record.getPath1().equals(repositoryPath.toExternalForm())) {
        return findBranchName(record);
      }
    }
    return null;
  }

  /**
   * Will try to find leading branch dir name for given repository path from list of integration
   * records that possibly have a same source (files moved to another location for example have a
   * MovedInto and MovedFrom operations in one integration record.
   * 
   * @param integrations the history list
   * @param repositoryPath full path of target dir.
   * @return null if no integration history for given dir, or none was found.
   */
  public String findDirBranchName(List<IntegrationRecord> integrations,
                                  IRepositoryPath repositoryPath) {
    // Only MostFrequentWithAddin uses counting. Both other values use the fewest-segments search.
    switch (_algorithm) {
      case MostFrequentWithAddin:
        return findDirBranchNameImpl2(integrations, repositoryPath);

      default:
        return findDirBranchNameImpl1(integrations, repositoryPath);
    }
  }

  /**
   * Will try to find leading branch dir name for given repository path from list of integration
   * records that possibly have a same source (files moved to another location for example have a
   * MovedInto and MovedFrom operations in one integration record.
   * 
   * @param integrations the history list
   * @param repositoryPath full path of target dir.
   * @return null if no integration history for given dir, or none was found.
   */
  private String findDirBranchNameImpl1(List<IntegrationRecord> integrations,
                                        IRepositoryPath repositoryPath) {
    String sCandidate = null;
    int candidateSegmentsCount = Integer.MAX_VALUE;
    for (IntegrationRecord record : integrations) {
      // MovedFrom records are skipped, so a move is not mistaken for a branch source.
      if (record.getType().isIntegrationFrom() && record.getType() != IntegrationRecord.Type.MovedFrom) {
        String sResult = findBranchName(record);
        // Candidates equal to the file path itself, or to the target dir, carry no branch
        // information and are ignored.
        if (sResult != null && !sResult.equals(sCandidate)
            && !record.getPath1().equals(sResult)
            && !repositoryPath.toDisplayForm().equals(sResult)) {
          String[] split = PerforceSourceControl.splitRepositoryPath(sResult);
          int thisCount = split.length;
          // Of the remaining candidates, the one with the fewest path segments wins. On equal
          // counts the first one seen is kept.
          if (thisCount < candidateSegmentsCount) {
            // choose candidate with least segments in path
            candidateSegmentsCount = thisCount;
            sCandidate = sResult;
            Logger.getLogger()
                  .debug("Choosing candidate for branch name " + sCandidate
                         + " from integration record: " + record.toString());
          }
        }
      }
    }

    return sCandidate;
  }


  /**
   * Will try to find leading branch dir name for given repository path from list of integration
   * records that possibly have a different sources. <br/> In general, the idea of this algorithm is
   * that we count occurrences of a particular path, then return an answer that matches the majority
   * of records.
   * 
   * @param integrations the history list
   * @param repositoryPath full path of target dir.
   * @return null if no integration history for given dir, or none was found.
   */
  private String findDirBranchNameImpl2(List<IntegrationRecord> integrations,
                                        IRepositoryPath repositoryPath) {
    CountMap<String> results = new CountMap<String>();
    // Duplicate paths are collapsed first, so repeated records do not inflate a branch's count.
    integrations = PerforceIntegrationsParser.uniquePathsList(integrations);
    for (IntegrationRecord record : integrations) {
      switch (record.getType()) {
        // Move records are excluded from counting. This algorithm otherwise accepts every record
        // type, including non-"from" ones.
        case MovedInto:
        case MovedFrom:
          continue;
      }

      String sResult = findBranchName(record);
      if (sResult != null && !record.getPath1().equals(sResult)
          && !repositoryPath.toDisplayForm().equals(sResult)) {
        results.count(sResult);
      }
    }

    if (results.isEmpty()) {
      return null;
    } else if (results.isTieOnTop()) {
      Logger.getLogger()
            .debug("Got a tied counts for " + repositoryPath.toDisplayForm()
                   + ", choosing the longest candidate from "
                   + results.toString());
      return getLongestFromTop(results);
    } else {
      return results.getTopKey();
    }
  }

  /**
   * Will search for longest key equaled to maximum counter value (for most dominant branch)
   * 
   * @param results map of possible branches as keys with usage counter.
   * @return one of the longest keys in map, with top counts.
   */
  private static String getLongestFromTop(CountMap<String> results) {
    String sResult = null;
    int topCount = results.getTopCount();
    // This relies on the sorted keys being ordered by count, highest first, so the loop can stop
    // at the first lower count. If nothing qualifies, it falls back to the top key.
    for (String sKey : results.getSortedKeys()) {
      final int thiCount = results.getCount(sKey);
      if (thiCount < topCount) {
        break;
      }

      // choose the longest
      if (sResult == null || sResult.length() < sKey.length()) {
        sResult = sKey;
      }
    }
    if (sResult == null) {
      sResult = results.getTopKey();
    }
    return sResult;
  }

  /**
   * Will try to find branch dir for given integration record, using common part of a source and
   * target paths.
   * 
   * @param record helps to find a branch using common part of source/target repository paths. Note,
   *        that common part cannot be a file name or dir.
   * @return name of most likely branch.
   */
  public String findBranchName(IntegrationRecord record) {
    checkRecordTypeAllowed(record);
    switch (_algorithm) {
      case ShortestWithAddin:
      case MostFrequentWithAddin:
        return findBranchNameImpl2(record);

      default:
        return findBranchNameImpl1(record);
    }
  }

  private void checkRecordTypeAllowed(IntegrationRecord record) {
    // Only MostFrequentWithAddin accepts records that are not integration sources. The other
    // algorithms reject them with IllegalArgumentException.
    switch (_algorithm) {
      case MostFrequentWithAddin:
        // allowed all records
        break;
      default:
        if (!record.getType().isIntegrationFrom()) {
          throw new IllegalArgumentException("Only source branching record can be used to compute branch name in this algorithm. Record is "
                                             + record);
        }
    }
  }

  private static String findBranchNameImpl1(IntegrationRecord record) {

    String sThisPath = record.getPath1();
    String sSourcePath = record.getPath2();
    int iThis = sThisPath.lastIndexOf('/');
    int iSource = sSourcePath.lastIndexOf('/');
    // Trailing segments are compared from the end while they match. The first mismatch returns the
    // remaining target prefix as the branch. Example: //a/src/f vs //b/src/f gives //a. When every
    // segment matches, null is returned.
    while (iThis >= 0 && iSource >= 0) {
      String sThisToken = sThisPath.substring(iThis);
      String sSourceToken = sSourcePath.substring(iSource);
      if (!sThisToken.equals(sSourceToken)) {
        return sThisPath;
      }
      sThisPath = sThisPath.substring(0, iThis);
      sSourcePath = sSourcePath.substring(0, iSource);
      iThis = sThisPath.lastIndexOf('/');
      iSource = sSourcePath.lastIndexOf('/');
    }
    return null;
  }

  /**
   * Compute the shortest correct perforce branch path, supposed that the source to be targeted is
   * extracted from record instance.
   * 
   * @param record information form perforce integration history record
   * @return path of shortest path that has a same levels of final files.
   */
  private static String findBranchNameImpl2(IntegrationRecord record) {
    String sThisPath = record.getPath1();
    String sSourcePath = record.getPath2();
    LinkedList<String> thisPath = split(sThisPath);
    LinkedList<String> sourcePath = split(sSourcePath);
    // removing file names
    thisPath.removeLast();
    sourcePath.removeLast();

    LinkedList<String> commonStart = new LinkedList<String>();
    LinkedList<String> commonEnd = new LinkedList<String>();

    do {
      if (thisPath.isEmpty() || sourcePath.isEmpty()) {
        break;
      }
      String thisToken = thisPath.getFirst();
      String sourceToken = sourcePath.getFirst();
      if (!thisToken.equals(sourceToken)) {
        break;
      }
      commonStart.add(thisToken);
      thisPath.removeFirst();
      sourcePath.removeFirst();
    } while (true);

    // check branch dir without tailing paths
    if (thisPath.isEmpty()) {
      return join(commonStart);
    }

    do {
      if (thisPath.isEmpty() || sourcePath.isEmpty()) {
        break;
      }
      String thisToken = thisPath.getLast();
      String sourceToken = sourcePath.getLast();
      if (!thisToken.equals(sourceToken)) {
        break;
      }
      commonEnd.addFirst(thisToken);
      thisPath.removeLast();
      sourcePath.removeLast();
    } while (true);

    // An additional token is needed when one side runs out while matching from the end. That means
    // the paths differ only in their leading part, so one common trailing dir is kept to give the
    // branch a level. Example: //a/x/f and //b/a/x/f give commonStart empty, thisPath empty,
    // commonEnd [a,x], result //a.
    final boolean bNeedsAdditionalToken = thisPath.isEmpty() || sourcePath.isEmpty();
    // merges tail and head common parts
    thisPath.addAll(0, commonStart);

    if (bNeedsAdditionalToken && !commonEnd.isEmpty()) {
      String sAdditional = commonEnd.getFirst();
      thisPath.add(sAdditional);
    }

    return join(thisPath);
  }

  private static String join(List<String> path) {
    StringBuilder sb = new StringBuilder();
    // The leading '/' plus a '/' before each token yields the depot form "//seg/seg". An empty
    // list yields "/".
    sb.append('/');
    for (String sToken : path) {
      sb.append('/').append(sToken);
    }
    return sb.toString();
  }

  private static LinkedList<String> split(String sThisPath) {
    final String[] parts = PathUtil.splitPath(sThisPath, String.valueOf('/'));
    final Collection<String> split = Arrays.asList(parts);
    final LinkedList<String> thisPath = new LinkedList<String>(split);
    return thisPath;
  }
}
