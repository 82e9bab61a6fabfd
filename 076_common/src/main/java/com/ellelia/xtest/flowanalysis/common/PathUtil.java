package com.ellelia.xtest.flowanalysis.common;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Utility class for path manipulations.
 */
public final class PathUtil {

  /**
   * Private constructor. Prevents instantiation.
   */
  private PathUtil() {
    // nothing to do
  }

  /**
   * Splits path into array of elements
   * 
   * @param sPath string to split
   * @param sSeparator non empty separator
   * @return array of elements, or null for null path
   */
  public static String[] splitPath(final String sPath, final String sSeparator) throws IllegalArgumentException {
    if (sPath == null) {
      return null;
    }
    // An empty separator is rejected because StringTokenizer would then return the whole path as
    // one token.
    if (sSeparator == null || sSeparator.length() < 1) {
      throw new IllegalArgumentException("Missing separator.");
    }
    // StringTokenizer treats each character of the separator as a delimiter and drops empty
    // tokens, so "a//b" yields two elements.
    StringTokenizer st = new StringTokenizer(sPath, sSeparator);

    List<String> tokenList = new ArrayList<String>();
    while (st.hasMoreTokens()) {
      final String sToken = st.nextToken();
      tokenList.add(sToken);
    }

    String[] aToken = new String[tokenList.size()];
    return tokenList.toArray(aToken);
  }
  
  public static String skipMiddle(String sPath) {
    if (sPath == null) {
      return null;
    }
    // A forward slash wins if both kinds appear; with neither, the path is split as a single
    // element.
    String separator = getSeparator(sPath);
    
    if (separator == null) {
      separator = "/";
    }
    String[] splitPath = splitPath(sPath, separator);    

    StringBuilder sb = new StringBuilder();
    // The leading slash is re-added because the tokenizer drops it, e.g. "/a/b/c/d" becomes
    // "/a/.../d".
    if (sPath.startsWith("/")) {
      sb.append('/');
    }
    if (splitPath.length > 0) {
      sb.append(splitPath[0]);
    }
    // Only paths with three or more elements get the ellipsis; "a/b" is returned as "a/b".
    if (splitPath.length > 2) {
      sb.append(separator);
      sb.append("...");
    }
    if (splitPath.length > 1) {
      sb.append(separator);
      sb.append(splitPath[splitPath.length - 1]);
    }
    
    return sb.toString();
  }
  
  private static String getSeparator(String sPath) {
    if (sPath.contains("/")) {
      return "/";
    }
    if (sPath.contains("\\")) {
      return "\\";
    }
    return null;
  }
}
