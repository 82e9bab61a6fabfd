package com.ellelia.xtest.common.resource;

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
 * Compares two resources, evaluating what resource is a better match for
 * the original path. The object should be used in
 * {@link java.util.Arrays} and {@link java.util.Collections} methods.
 *
 */
public final class ResourceComparator implements Comparator<IResource> {

  /**
   * The segments of the original path, compared from the last segment backwards.
   */
  private final String[] _asPathComponents;
  private final Map<IResource, Integer> _labelScoresMap;
  private boolean _bIgnoreFileExtensions = false;

  /**
   * Maps a resource's external path to its split OS location. It is read and filled in
   * countScore().
   */
  private Map<String, String[]> _cache = null;

  /**
   * Creates the comparator for a given original path. The path should be in
   * accordance with Eclipse Java model naming convention, so that path of some
   * object inside an external jar file should look like
   * someProject/someJar.jar/someInternalObject.java
   *
   * @param sOriginalPath - original path to be used in comparison
   * @param aResources    - list of resources to be sorted
   * @param cache         - cache of resources locations, sizeably improving the speed
   *                      of sorting operation
   */
  public ResourceComparator(String sOriginalPath, IResource[] aResources, Map<String, String[]> cache) {
    this(PathUtil.splitPath(sOriginalPath), aResources, false);
    _cache = cache;
  }

  /**
   * Creates the comparator for a given original path. The path should be in
   * accordance with Eclipse Java model naming convention, so that path of some
   * object inside an external jar file should look like
   * someProject/someJar.jar/someInternalObject.java
   *
   * @param sOriginalPath - original path to be used in comparison
   * @param aResources    - list of resources to be sorted
   */
  public ResourceComparator(String sOriginalPath, IResource[] aResources) {
    this(PathUtil.splitPath(sOriginalPath), aResources, false);
  }

  /**
   * Creates the comparator for a given original path. The path should be in
   * accordance with Eclipse Java model naming convention, so that path of some
   * object inside an external jar file should look like
   * someProject/someJar.jar/someInternalObject.java
   *
   * @param asOriginalPath        - original path to be used in comparison
   * @param aResources            - list of resources to be sorted
   * @param bIgnoreFileExtensions - true if extensions should be ignored
   */
  public ResourceComparator(String[] asOriginalPath, IResource[] aResources, boolean bIgnoreFileExtensions) {
    _asPathComponents = asOriginalPath;
    _bIgnoreFileExtensions = bIgnoreFileExtensions;
    // Scores are computed once here; null resources are skipped.
    _labelScoresMap = UCollection.createHashMap(aResources.length);
    for (IResource resource : aResources) {
      if (resource != null) {
        int score = countScore(resource);
        _labelScoresMap.put(resource, score);
      }
    }
  }

  /**
   * Compares the resources according to the precomputed values. Returns
   * <code>0</code> if the resources score equally and a positive value if
   * the first resource has smaller score than the second one. The higher score
   * is the more suitable match.
   */
  @Override
  public int compare(IResource object1, IResource object2) {
    // Resources that were not scored get -1, so they sort after every scored resource.
    Integer score1 = _labelScoresMap.get(object1);
    if (score1 == null) {
      score1 = -1;
    }
    Integer score2 = _labelScoresMap.get(object2);
    if (score2 == null) {
      score2 = -1;
    }
    // return in decreasing order - the greater score the better rank
    return score2.compareTo(score1);
  }

  /**
   * Count a number of identical tokens starting from the last token of the two
   * paths.
   */
  private int countScore(IResource resource) {
    // -1 ranks below any real score, which is always 0 or more.
    if (resource == null) {
      return -1;
    }
    IPath path = resource.getPath();
    if (path == null) {
      return -1;
    }
    String sPath = path.toExternalForm();

    String[] asResourcePath = path.segments();
    int score1 = countScore(asResourcePath);

    if (_cache != null) {
      // A cache hit skips getFile() and the tokenizing of the location.
      String[] asLocation = _cache.get(sPath);
      if (asLocation != null) {
        return Math.max(score1, countScore(asLocation));
      }
    }
    // check the OS file location (it might have better score for jar files)
    File location = resource.getFile();
    if (location != null) {
      String sLocation = location.getPath();
      // The location is split on the platform separator. StringTokenizer drops empty tokens, so a
      // leading separator adds no empty segment.
      StringTokenizer tokenizer = new StringTokenizer(sLocation, File.separator);
      int tokensCount = tokenizer.countTokens();
      String[] asLocation = new String[tokensCount];
      for (int i = 0; i < tokensCount; i++) {
        // Interning shares the segment strings that repeat across many cached locations.
        asLocation[i] = UString.weakIntern(tokenizer.nextToken());
      }
      if (_cache != null) {
        _cache.put(UString.weakIntern(sPath), asLocation);
      }
      int score2 = countScore(asLocation);
      return Math.max(score1, score2);
    }

    return score1;
  }

  /**
   * Returns the number of equal trailing segments, plus 1 for an exact match. It is 0 when the
   * last segments differ.
   */
  private int countScore(String[] asResourcePath) {
    int result = 0;
    // Only as many trailing segments as the shorter path has can be compared.
    int length = Math.min(asResourcePath.length, _asPathComponents.length);

    for (int i = 0; i < length; i++) {
      String sOriginalToken = _asPathComponents[_asPathComponents.length - i - 1];
      String sResourceToken = asResourcePath[asResourcePath.length - i - 1];
      // Only the last segment, the file name, loses its extension.
      if (_bIgnoreFileExtensions && (i == 0)) {
        sOriginalToken = FileUtil.getNoExtensionName(sOriginalToken);
        sResourceToken = FileUtil.getNoExtensionName(sResourceToken);
      }
      if (UString.equals(sOriginalToken, sResourceToken)) {
        result++;
      } else {
        // Stops at the first mismatch, so the result is the length of the common suffix.
        break;
      }
    }

    // An exact full-length match gets +1, so it outranks a longer path with the same suffix.
    // Example: for original a/b/C.java, a/b/C.java scores 4 and x/a/b/C.java scores 3.
    if ((result == length) && (asResourcePath.length == _asPathComponents.length)) {
      result++;
    }
    return result;
  }

}
