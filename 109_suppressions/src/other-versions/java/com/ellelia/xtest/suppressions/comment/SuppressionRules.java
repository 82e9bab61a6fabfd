package com.ellelia.xtest.suppressions.comment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Internal use. Stores info about rules that are meant do be suppressed with a suppression comment.
 */
public class SuppressionRules implements Serializable {
  private static final long serialVersionUID = 1839934376119786107L;

  private final List<String> _rulePatterns;

  /**
   * Maps each suppressed rule id to the message of the comment that introduced it; every id gets
   * an entry, even an empty one.
   */
  private final Map<String, String> _descriptions;

  /**
   * Set of suppressed rule ids.
   */
  private final Set<String> _suppressedRuleIds;
  /**
   * Line of the comment itself. Next-line suppressions apply to this line plus one.
   */
  private final int _commentLine;

  private final int _syntaxType;

  /** Constant used for undefined syntax. */
  public static final int INVALID_SUPPRESSION_SYNTAX = -1;

  /**  Constant used for one line suppressions. */
  public static final int LINE_SUPPRESSION_SYNTAX = 0;

  /**  Constant used for next line suppressions. */

  public static final int NEXT_LINE_SUPPRESSION_SYNTAX = 1;

  /**  Constant used for the start of group suppressions. */

  public static final int GROUP_SUPPRESSION_START_SYNTAX = 2;

  /**  Constant used for the end of group suppressions. */
  public static final int GROUP_SUPPRESSION_END_SYNTAX = 3;

  /**
   * Constructor of SuppressionRules.
   */
  SuppressionRules(int commentLine, Set<String> suppressedRuleIds, List<String> rulePatterns, String sMessage, int syntaxType) {
    _commentLine = commentLine;
    _rulePatterns = new ArrayList<>();
    if (rulePatterns != null) {
      _rulePatterns.addAll(rulePatterns);
    }
    _suppressedRuleIds = new HashSet<>();
    if (suppressedRuleIds != null) {
      _suppressedRuleIds.addAll(suppressedRuleIds);
    }

    _syntaxType = syntaxType;

    _descriptions = new HashMap<>();
    _suppressedRuleIds.forEach(id -> _descriptions.put(id, sMessage));
    Logger.getLogger().debug("Setting " + _suppressedRuleIds + " suppression description: " + sMessage); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  public int getSuppressionCommentLine() {
    return _commentLine;
  }

  public String getDescription(String ruleId) {
    return _descriptions.get(ruleId);
  }

  public boolean isSingleLineSuppression() {
    if (_syntaxType == LINE_SUPPRESSION_SYNTAX) {
      return true;
    }
    return false;
  }

  public boolean isNextLineSuppression() {
    if (_syntaxType == NEXT_LINE_SUPPRESSION_SYNTAX) {
      return true;
    }
    return false;
  }

  public boolean isStartGroupSuppression() {
    if (_syntaxType == GROUP_SUPPRESSION_START_SYNTAX) {
      return true;
    }
    return false;
  }

  public boolean isEndGroupSuppression() {
    if (_syntaxType == GROUP_SUPPRESSION_END_SYNTAX) {
      return true;
    }
    return false;
  }

  public int getSyntaxType() {
    return _syntaxType;
  }

  /**
   * Returns the set of suppressed rules.
   */
  public Set<String> getRuleIds() {
    // Returns the live set, so append and callers see and change the same data.
    return _suppressedRuleIds;
  }

  /**
   * Returns rule patterns found in the annotation.
   */
  public List<String> getRulePatterns() {
    return _rulePatterns;
  }

  /**
   * Appends given suppression rules to current ones.
   */
  void append(SuppressionRules other) {
    // Existing descriptions win. A rule named both here and in other keeps this comment's message,
    // and only new ids take other's.
    _suppressedRuleIds.addAll(other.getRuleIds());
    _rulePatterns.addAll(other.getRulePatterns());
    other.getRuleIds().stream()
        .filter(ruleId -> !_descriptions.containsKey(ruleId))
        .forEach(ruleId -> _descriptions.put(ruleId, other.getDescription(ruleId)));
  }

  /**
   * Checks if given SuppressionRules object contains rule represented by the rule argument.
   * @param rule
   *          Rule identifier.
   * @return <code>true</code> if the suppressed rule set contains given rule.
   */
  public boolean contain(String rule) {
    if (rule == null) {
      return false;
    }

    return _suppressedRuleIds.contains(rule);
  }

  /**
   * Returns the rule patterns as a comma separated list.
   */
  @Override
  public String toString() {
    // Null patterns are skipped, so a list holding only nulls also prints as empty.
    if (_rulePatterns.size() <= 0) {
      return "";
    }

    boolean bAppendComma = false;
    StringBuffer sbRules = new StringBuffer(""); //$NON-NLS-1$

    for (String sPattern : _rulePatterns) {
      if (sPattern == null) {
        Logger.getLogger().warn("Null pattern detected."); //$NON-NLS-1$
        continue;
      }

      if (bAppendComma) {
        sbRules.append(',');
      } else {
        bAppendComma = true;
      }

      sbRules.append(sPattern);
    }

    return sbRules.toString();
  }
}
