package com.ellelia.xtest.common.regex;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.UArch;
import com.ellelia.xtest.common.text.UString;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Simple matcher class for matching file paths to a single wildcard expression
 */
public class PathMatcher {

  /**
   * The pattern is anchored with "^", and matches() also requires the whole input to match.
   */
  private final Pattern _pattern;
  private Matcher _matcher = null; // lazy initialization

  /**
   * Safely create a path matcher from a wildcard pattern.
   * 
   * @param sPathExpression
   *          wildcard expression that should be matched against
   * @return a matcher for the given wildcard pattern or {@code null} if the
   *         pattern was invalid.
   */
  public static PathMatcher createPathMatcher(String sPathExpression) {
    try {
      return new PathMatcher(sPathExpression);
    } catch (PatternSyntaxException pse) {
      return null;
    }
  }

  /**
   * Creates the object and compiles the wildcard expression into a regular
   * expression pattern.
   */
  public PathMatcher(String sPattern) throws PatternSyntaxException {
    // Blank or whitespace-only expressions are rejected here, so createPathMatcher returns null
    // for them.
    if (UString.isEmptyTrimmed(sPattern)) {
      throw new PatternSyntaxException("Empty path expression", "", -1);
    }

    StringBuffer sbSingleWildcardExpression = new StringBuffer("^");
    String sSingleWildcard = normalizePath(sPattern);
    for (int i = 0; i < sSingleWildcard.length(); i++) {
      char ch = sSingleWildcard.charAt(i);
      // match a single, non-slash character
      if (ch == '?') {
        sbSingleWildcardExpression.append("[^/]");
      }
      else if (ch == '*') {
        // matching a sequence of characters
        if ((i + 1 < sSingleWildcard.length()) && (sSingleWildcard.charAt(i + 1) == '*')) {
          // two subsequent * should match a multiple path elements
          sbSingleWildcardExpression.append(".*");
          // Skip the second '*' so "**" is read as one token; "***" becomes ".*" followed by
          // "[^/]*".
          i++;
        }
        else {
          // single * should match any sequence of characters not containing /
          sbSingleWildcardExpression.append("[^/]*");
        }
      }
      else {
        // any other part of the wildcard is matched as itself
        sbSingleWildcardExpression.append(RegExpUtil.escape(ch));
      }
    }
    _pattern = Pattern.compile(sbSingleWildcardExpression.toString());

  }

  /**
   * Normalizes case and path separator of the path so that it can then be
   * matched against a normalized expression.
   */
  public static String normalizePath(String sPath) {
    if (PathUtil.caseInsensitiveFileSystem()) {
      // On case-insensitive file systems both the expression and the paths are lowercased, so case
      // never affects the result.
      sPath = sPath.toLowerCase();
    }
    if (UArch.archIsWindows()) {
      // Backslashes become '/' only on Windows; elsewhere a backslash stays a literal character.
      sPath = sPath.replace('\\', '/');
    }
    return sPath;
  }

  /**
   * Checks if given path matches the expression.
   * 
   * @param sPath
   *          relative path of the file to match against the expression.
   * @return {@code true} if file path matches the wildcard expression.
   */
  public boolean matches(String sPath) {
    // Locks on the pattern to guard lazy creation and reset of the single shared matcher.
    synchronized (_pattern) { // use internally a single matcher for each pattern
      if (_matcher == null) {
        _matcher = _pattern.matcher(normalizePath(sPath));
      }
      else {
        _matcher.reset(normalizePath(sPath));
      }
      return _matcher.matches();
    }
  }

  /**
   * Returns a less verbose version of the regular expression used for matching
   * with simple wildcard.
   */
  @Override
  public String toString() {
    return _pattern.pattern();
  }

}
