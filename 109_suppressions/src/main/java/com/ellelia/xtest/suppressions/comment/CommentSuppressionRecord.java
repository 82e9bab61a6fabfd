/*
 * Holds one parsed suppression comment: its line, a position, a syntax kind, the rule patterns it
 * names and its message. The is* methods each test the stored kind against one of the syntax
 * constants.
 */
package com.ellelia.xtest.suppressions.comment;

import com.ellelia.xtest.suppressions.RuleIdPattern;

import java.util.List;

public class CommentSuppressionRecord {

  private final int _lineNumber;
  /**
   * Stored and returned as given; nothing in this class reads it.
   */
  private final int _pos;
  private final int _syntaxType;
  private final List<RuleIdPattern> _rulePatterns;
  private final String _message;
  
  /**
   * Syntax kinds: suppress on the comment's own line, on the following line, or open and close a
   * block. Any other value, including INVALID, matches none of the is* tests.
   */
  public static final int INVALID_SUPPRESSION_SYNTAX = -1;
  public static final int LINE_SUPPRESSION_SYNTAX = 0;
  public static final int NEXT_LINE_SUPPRESSION_SYNTAX = 1;
  public static final int GROUP_SUPPRESSION_START_SYNTAX = 2;
  public static final int GROUP_SUPPRESSION_END_SYNTAX = 3;
  
  public CommentSuppressionRecord(int lineNumber, int pos, int syntaxType, List<RuleIdPattern> rulePatterns, String message) {
    _lineNumber = lineNumber;
    _pos = pos;
    _syntaxType = syntaxType;
    // The list is kept as passed in, so later changes by the caller show through getRulePatterns.
    _rulePatterns = rulePatterns;
    _message = message;
  }
  
  public int getSuppressionCommentLine() {
    return _lineNumber;
  }
  
  public int getPos() {
    return _pos;
  }
  
  public boolean isSingleLineSuppression() {
    return ((_syntaxType == LINE_SUPPRESSION_SYNTAX) ? true : false);
  }
  
  public boolean isNextLineSuppression() {
    return ((_syntaxType == NEXT_LINE_SUPPRESSION_SYNTAX) ? true : false);
  }
  
  public boolean isStartGroupSuppression() {
    return ((_syntaxType == GROUP_SUPPRESSION_START_SYNTAX) ? true : false);
  }
  
  public boolean isEndGroupSuppression() {
    return ((_syntaxType == GROUP_SUPPRESSION_END_SYNTAX) ? true : false);
  }
  
  public int syntaxType() {
    return _syntaxType;
  }
  
  public List<RuleIdPattern> getRulePatterns() {
    return _rulePatterns;
  }
  
  public String getMessage() {
    return _message;
  }
  
}
