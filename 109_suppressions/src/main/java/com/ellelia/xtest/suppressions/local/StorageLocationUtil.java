package com.ellelia.xtest.suppressions.local;

import java.util.StringTokenizer;

/**
 * Util for handling suppressions storage locations.
 */
public class StorageLocationUtil {

  public static String PATH_SEPARATOR = "/";
  public static String SUPPRESSIONS_FOLDER = "/suppressions";

  /** Max segment length */
  public static final int MAX_SEGMENT_LENGTH = 200;

  /** Returns the storage folder for the given context path, under the suppressions root folder. */
  public static String getFolder(String sContextPath) {
    // Example: "a/b" encodes to "a/b/" and yields "/suppressions/a/b/". "/a//b" yields
    // "/suppressions/a%2F/b/".
    String sEncodedPath = encode(sContextPath);
    if (!sEncodedPath.startsWith(PATH_SEPARATOR)) {
      sEncodedPath = PATH_SEPARATOR + sEncodedPath;
    }
    return SUPPRESSIONS_FOLDER + sEncodedPath;
  }
  
  /**
   * Returns the given path without the suppressions root folder prefix, if it has one.
   */
  public static String toWorkspacePath(String path) {
    // Strips only the root prefix; segments stay encoded. E.g. "/suppressions/a/b/" gives "/a/b/".
    return path.startsWith(SUPPRESSIONS_FOLDER)
        ? path.substring(SUPPRESSIONS_FOLDER.length())
        : path;
  }

  /**
   * Encodes path segments. Each segment may be no longer than MAX_SEGMENT_LENGTH characters.
   * The content of each segment is encoded so that forward slash (/) becomes %2F.
   */
  static private String encode(String sContextPath) {
    StringBuffer sbPath = new StringBuffer();
    StringBuffer sbCurrentToken = new StringBuffer();
    // Separators are returned as tokens and collected with the preceding segment. A run such as
    // "//" stays with that segment.
    for (StringTokenizer st = new StringTokenizer(sContextPath, PATH_SEPARATOR, true); st.hasMoreTokens(); ) {
      String sToken = st.nextToken();
      if (PATH_SEPARATOR.equals(sToken)) {
        sbCurrentToken.append(sToken);
      } else {
        addSegment(sbPath, sbCurrentToken);
        sbCurrentToken = new StringBuffer(sToken);
      }
    }
    addSegment(sbPath, sbCurrentToken);
    return sbPath.toString();
  }

  static private void addSegment(StringBuffer sbPath, StringBuffer sbSegment) {
    int length = sbSegment.length();
    if (length <= 0) {
      return;
    }
    // Only the last separator of a run delimits the segment. Earlier ones are content and become
    // %2F below.
    int separatorIndex = length - PATH_SEPARATOR.length();
    if (PATH_SEPARATOR.equals(sbSegment.substring(separatorIndex))) {
      sbSegment.delete(separatorIndex, length);
    }
    replace(sbSegment, "/", "%2F");
    String sSegment = sbSegment.toString();
    // Cut after encoding, so a %2F may be split. Segments sharing their first 200 characters map
    // to the same folder.
    if (sSegment.length() > MAX_SEGMENT_LENGTH) {
      Logger.getLogger().error("Shortening segment that exceeds max length: " + sSegment);
      sSegment = sSegment.substring(0, MAX_SEGMENT_LENGTH);
    }
    sbPath.append(sSegment)
          .append(PATH_SEPARATOR);
  }

  static private void replace(StringBuffer sbSegment, String sFrom, String sTo) {
    // Searches from the start each time. The loop ends because "%2F" contains no "/".
    for (int index = sbSegment.indexOf(sFrom); index >= 0; index = sbSegment.indexOf(sFrom)) {
      sbSegment.replace(index, index + sFrom.length(), sTo);
    }
  }
}
