package com.ellelia.xtest.common.filters;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This class checks if a file's name matches specified pattern.
 */
public class FileNamePattern {

  /** Wildcard character representing zero or more characters. */
  private static final String WILDCARD_CHAR = "*";

  /** Wildcard character matching exactly one character. */
  private static final String ANY_CHAR = "?";

  // original pattern
  private String _sPattern = null;

  // tokenized list of pattern elements in lower case to ease the matching
  private List<String> _patternElements = null;

  /**
   * Constructor takes a string representing name pattern.
   * @param sPattern Name pattern for matching.
   */
  public FileNamePattern(String sPattern) {
    _sPattern = sPattern;
    _patternElements = breakPatternIntoTokens(sPattern);
  }

  /**
   * Tells if this filter accepts this name for further use.
   * @param sFileName File name to be matched.
   * @return <code>true</code> if this accepts file name, <code>false</code> otherwise.
   */
  public boolean accepts(String sFileName) {
    // Null or empty names never match, even against a pattern of only "*".
    if(sFileName == null || sFileName.length() <= 0) {
      return false;
    }
    return checkNameApplies(sFileName);
  }

  /**
   * Breaks string pattern into tokens.
   * @param sPattern Name pattern to be broken into token list.
   * @return List with pattern tokens.
   */
  private static List<String> breakPatternIntoTokens(String sPattern) {
    List<String> resultList = new ArrayList<String>();
    // The delimiters are returned as tokens, so "a*b?" becomes "a", "*", "b", "?".
    StringTokenizer tokenizer = new StringTokenizer(sPattern, WILDCARD_CHAR + ANY_CHAR, true);

    while(tokenizer.hasMoreTokens()) {
      String sNext = tokenizer.nextToken();
      resultList.add(sNext.toLowerCase());
    }

    return resultList;
  }

  /**
   * Checks if given name matches tokenized pattern.
   * @param sName Name to be matched.
   * @return <code>true</code> if given name matches, <code>false</code> otherwise.
   */
  private boolean checkNameApplies(String sName) {
    // Both name and pattern are lower-cased, so matching ignores case.
    sName = sName.toLowerCase();

    int currentIndex = 0;
    int allPatterns = _patternElements.size();

    for (int i = 1; i <= allPatterns; i++) {
      String sNextPatternElement = _patternElements.get(i - 1);

      if(sNextPatternElement != null && !WILDCARD_CHAR.equals(sNextPatternElement)) {
        if(ANY_CHAR.equals(sNextPatternElement)) {
          //that means "look for any character",
          //so just increase the index
          currentIndex++;
        }
        else {
            //check the substring in the name
            int length = sNextPatternElement.length();
            // The first literal must match at the very start of the name.
            if(i == 1) {
              if(!sName.startsWith(sNextPatternElement)) {
                return false;
              }
              currentIndex += length;
            }
            else {
                // The last literal is checked against the end of the name and decides the result
                // at once.
                if(i == allPatterns) {
                    if(!sName.endsWith(sNextPatternElement) || sName.length() - length < currentIndex) {
                      return false;
                    } else {
                      return true;
                    }
                }
              // Middle literals are searched from the current position.
              int index = sName.indexOf(sNextPatternElement, currentIndex);
              if(index < 0) {
                return false;
              }
              currentIndex = index + length;
            }
        }

      }
    }

    // A wildcard lets the name run past the matched elements.
    if(_patternElements.contains(WILDCARD_CHAR)) {
      return currentIndex <= sName.length();
    }
    return currentIndex == sName.length();
  }

  /**
   * Returns pattern that was used to construct this instance.
   * @return Name pattern used.
   */
  public String getPattern() {
    return _sPattern;
  }

}
