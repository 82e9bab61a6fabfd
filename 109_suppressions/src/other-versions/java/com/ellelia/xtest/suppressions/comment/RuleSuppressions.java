package com.ellelia.xtest.suppressions.comment;

import com.ellelia.xtest.results.api.suppressions.ICommentSuppressions;
import com.ellelia.xtest.suppressions.internal.IRuleInfoProvider;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Internal use. Stores info about rule suppressions contained in a source file and provides means for checking if the suppressions should be applied for a message. Stored suppression info contains information
 * about line numbers affected by given suppression comment.
 */
class RuleSuppressions implements ICommentSuppressions {
  /**
   * Keyed by the line of the suppression comment; the sorted order lets getSuppressMessage replay
   * block start and end markers in source order.
   */
  private final TreeMap<Integer, SuppressionRules> _suppressionMap = new TreeMap<>();
  private SuppressionCommentController _controller;

  /**
   * Constructor of RuleSuppressions class.
   */
  RuleSuppressions(IRuleInfoProvider ruleInfoProvider) {
    this(ruleInfoProvider, null);
  }

  /**
   * Copy constructor. Does no deep copy - only initializes new object with values from the given Map.
   */
  RuleSuppressions(IRuleInfoProvider ruleInfoProvider, Map<Integer, SuppressionRules> initMap) {
    _controller = new SuppressionCommentController(ruleInfoProvider);

    if (initMap != null) {
      _suppressionMap.putAll(initMap);
    }
  }

  public void cleanup() {
    _controller = null;
    _suppressionMap.clear();
  }

  /**
   * Checks if any suppression comments were registered.
   */
  public boolean hasSuppression() {
    if (_suppressionMap.size() > 0) {
      return true;
    }

    return false;
  }

  /**
   * Internal use. Checks if a message for sRuleId rule defined at given line should be suppressed.
   */
  @Override
  public boolean isRuleSupressed(int line, String sRuleId) {
    if (getSuppressMessage(line, sRuleId) != null) {
      return true;
    }

    return false;
  }

  /**
   * Gets suppressed message.
   */
  @Override
  public String getSuppressMessage(int line, String sRuleId) {
    // Only comments on or above the queried line can affect it. The bound is exclusive, so line 10
    // gives keys up to 10. A later start or end for the same rule overrides an earlier one, so a
    // start at 5 and an end at 8 leave line 9 unsuppressed.
    Map<Integer, SuppressionRules> map = _suppressionMap.headMap(line + 1);
    String blockSuppressionDescription = null;
    for (Map.Entry<Integer, SuppressionRules> entry : map.entrySet()) {
      SuppressionRules srules = entry.getValue();

      if (srules.isSingleLineSuppression()) // single line suppression
      {
        // A line suppression matches only the comment's own line; the first matching one returns
        // immediately, ahead of any enclosing block.
        if (srules.getSuppressionCommentLine() == line && srules.contain(sRuleId)) {
          return srules.getDescription(sRuleId);
        }
      } else if (srules.isNextLineSuppression()) // single suppression of next line
      {
        if (srules.getSuppressionCommentLine() + 1 == line && srules.contain(sRuleId)) {
          return srules.getDescription(sRuleId);
        }
      } else if (srules.isStartGroupSuppression()) // block suppression starting at the line with suppression
      {
        if (srules.contain(sRuleId)) {
          blockSuppressionDescription = srules.getDescription(sRuleId);
        }
      } else if (srules.isEndGroupSuppression()) // end of block suppression
      {
        if (srules.contain(sRuleId)) {
          blockSuppressionDescription = null;
        }
      } else {
        Logger.getLogger().error("Unknown syntax of suppressions"); //$NON-NLS-1$
      }
    }
    // Null when no open block covers the rule; this is how isRuleSupressed reports no suppression.
    return blockSuppressionDescription;
  }

  /**
   * Processes suppression comments and saves data about active suppressions in a Map.
   */
  public boolean checkSuppressionComments(int lineNumber, List<CommentSuppressionData> lineComments) {
    SuppressionRules rules = _controller.checkComments(lineComments);
    if (rules == null) {
      return false;
    }

    // Consecutive next-line comments merge into the lower one, so the rules from line 4 also reach
    // line 6 when line 5 holds another next-line comment.
    if (rules.isNextLineSuppression()) {
      SuppressionRules previousLineSuppressionRules = _suppressionMap.get(lineNumber - 1);
      if (previousLineSuppressionRules != null && previousLineSuppressionRules.isNextLineSuppression()) {
        rules.append(previousLineSuppressionRules);
      }
    }

    // Patterns matching no registered rule were dropped earlier, so a comment naming only unknown
    // rules is not stored.
    if (rules.getRulePatterns().isEmpty()) {
      return false;
    }

    // A second call for the same line replaces the earlier entry.
    _suppressionMap.put(lineNumber, rules);
    Logger.getLogger().debug("Add suppress rule " + rules + " on line " + lineNumber); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    return true;
  }

}
