package com.ellelia.xtest.common.regex;

import com.ellelia.xtest.common.text.UString;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Enumerates a list of wildcard regular expressions in a given string
 */
public final class WildcardListMatcher {

  /**
   * A single pattern holding every wildcard of the list as an alternative, in the form
   * "(...)|(...)".
   */
  private final Pattern _pattern;
  private Matcher _matcher = null; // lazy initialization

  /**
   * Safely create a matcher from a list of wildcard patterns.
   * 
   * @param sWildcardList
   *          list of wildcard expressions
   * @param sSeparator
   *          string separator that separates each wildcard on the list
   * @return a matcher for the given wildcard list or {@code null} if the
   *         expression was invalid.
   */
  public static WildcardListMatcher createMatcher(String sWildcardList, String sSeparator) {
    try {
      return new WildcardListMatcher(sWildcardList, sSeparator);
    } catch (PatternSyntaxException pse) {
      return null;
    }
  }

  /**
   * Creates the object and compiles the wildcard list into a regular expression
   * pattern.
   */
  public WildcardListMatcher(String sWildcardList, String sSeparator) throws PatternSyntaxException {
    // A blank list is rejected before tokenizing.
    if (UString.isEmptyTrimmed(sWildcardList)) {
      throw new PatternSyntaxException("Empty wildcard", "", -1);
    }

    // Each character of sSeparator is a delimiter on its own. Adjacent delimiters yield no empty
    // tokens.
    StringTokenizer tokenizer = new StringTokenizer(sWildcardList, sSeparator);
    StringBuffer sbFinalExpression = new StringBuffer();
    while (tokenizer.hasMoreTokens()) {
      String sSingleWildcard = tokenizer.nextToken().trim();
      // Tokens that are blank after trimming are skipped. If all tokens are blank, "Empty pattern"
      // is thrown below.
      if (sSingleWildcard.length() == 0) {
        continue;
      }
      // append matcher between consecutive OR expressions
      if (sbFinalExpression.length() > 0) {
        sbFinalExpression.append('|');
      }
      sbFinalExpression.append('(');
      StringBuffer sbSingleWildcardExpression = new StringBuffer();
      boolean bPathWildcard = false;
      for (int i = 0; i < sSingleWildcard.length(); i++) {
        char ch = sSingleWildcard.charAt(i);
        // match a single, non-slash character
        if (ch == '?') {
          sbSingleWildcardExpression.append("[^/]");
        }
        else if (ch == '*') {
          // matching a sequence of characters:
          if ((i + 1 < sSingleWildcard.length()) && (sSingleWildcard.charAt(i + 1) == '*')) {
            // two subsequent * should match a multiple path elements
            bPathWildcard = true;
            // Reluctant quantifiers do not change the result here, because matches() still
            // requires the whole input to match.
            sbSingleWildcardExpression.append(".*?");
            i++;
          }
          else {
            // single * should match any sequence of characters not containing /
            sbSingleWildcardExpression.append("[^/]*?");
          }
        }
        else {
          // any other part of the wildcard is matched as itself
          sbSingleWildcardExpression.append(RegExpUtil.escape(ch));
        }
      }
      if (!bPathWildcard) {
        // Wildcards without "**" get a prefix that allows any leading directories ending in '/' or
        // '\'. Example: "*.java" becomes "(^(.*(/|\\))?[^/]*?\.java$)", which matches
        // "a/b/C.java".
        sbFinalExpression.append("^(.*(/|\\\\))?");
      }
      sbFinalExpression.append(sbSingleWildcardExpression.toString());
      sbFinalExpression.append('$');
      sbFinalExpression.append(')');

    }
    if (sbFinalExpression.length() == 0) {
      throw new PatternSyntaxException("Empty pattern", "", -1);
    }
    _pattern = Pattern.compile(sbFinalExpression.toString());

  }

  /**
   * Unlike PathMatcher, the input is not normalized, so its case and separators must already fit
   * the wildcards.
   */
  public boolean matches(String sValue) {
    // Locks on the pattern to guard lazy creation and reset of the single shared matcher.
    synchronized (_pattern) { // use internally a single matcher for each pattern
      if (_matcher == null) {
        _matcher = _pattern.matcher(sValue);
      }
      else {
        _matcher.reset(sValue);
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
