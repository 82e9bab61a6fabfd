package com.ellelia.xtest.suppressions.comment;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.suppressions.internal.IRuleInfoProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Defines an input interface for comment suppressions.
 */
public class SuppressionCommentController {
  private final IRuleInfoProvider _ruleInfoProvider;

  /**
   * Separator of rule patterns and message in the suppression comment.
   */
  public static final char RULE_SEPARATOR = ' ';

  static final char COMMENT_PREFIX = '"';

  /**
   * The sole constructor of the SuppressionCommentController class.
   * @param rulesInfoProvider
   *          Source of info about all rules used in current analysis run.
   */
  public SuppressionCommentController(IRuleInfoProvider rulesInfoProvider) {
    _ruleInfoProvider = rulesInfoProvider;
  }

  /**
   * Checks if given comments are rules suppression comments.
   * @param lineComments
   *          Comments to process.
   * @return <code>null</code> if no rules are supressed at given line or <code>SuppressionRules</code> object that represents suppressed rules.
   */
  SuppressionRules checkComments(List<CommentSuppressionData> lineComments) {
    SuppressionRules sr = null;
    // All comments on one line fold into one result. The first comment with valid syntax fixes the
    // syntax type, and later ones of a different type are ignored.
    for (CommentSuppressionData comment : lineComments) {
      ISourceRange range = comment.getSourceRange();
      int lineNumber = range.getStartLine();
      String body = comment.getBody();
      // If comment body has no token return.
      if (body.length() == 0) {
        continue;
      }

      // Get first token. It has to contain suppression syntax marker
      int sp = UString.indexOf(body, RULE_SEPARATOR, '\t', 0);
      String syntax = body;
      // sp of 0 cannot happen in practice, since a leading separator would make the marker token
      // empty. With sp of -1 the whole body is taken as the marker.
      if (sp > 0) {
        syntax = body.substring(0, sp);
      }

      int syntaxType = getSuppressionSyntaxType(syntax);

      if (syntaxType == SuppressionRules.INVALID_SUPPRESSION_SYNTAX) {
        continue; // Invalid suppress syntax
      }

      SuppressionRules found = null;
      // When no separator exists, sp is -1, so substring(0) keeps the whole body. That body is the
      // marker itself and is parsed as a pattern.
      body = body.substring(sp + 1);
      body = body.trim();
      if (body.length() > 0) {
        found = checkRuleSuppression(lineNumber, body, syntaxType);
      }

      if (found != null) {
        if (sr == null) {
          sr = found;
        } else {
          // can't mix syntax types
          if (sr.getSyntaxType() == found.getSyntaxType()) {
            sr.append(found);
          } else {
            Logger.getLogger().debug("Mixed suppression syntax types"); //$NON-NLS-1$
          }
        }
      }
    }

    return sr;
  }

  /**
   * Checks if the body string represents a rule suppression comment.
   * @param commentText
   *          Comment text to be checked.
   * @return <code>true</code> if the comment contains a rule suppression comment.
   */
  static boolean isSuppressionComment(String commentText) {
    // If comment body has no token return.
    String body = commentText.trim();
    // Unlike checkComments, the text is trimmed first, so leading whitespace before the marker is
    // accepted here.
    if (body.length() == 0) {
      return false;
    }

    // Get first token. It has to contain suppression syntax marker
    int sp = UString.indexOf(body, RULE_SEPARATOR, '\t', 0);
    String syntax = body;
    if (sp > 0) {
      syntax = body.substring(0, sp);
    }

    int syntaxType = getSuppressionSyntaxType(syntax);
    if (syntaxType != SuppressionRules.INVALID_SUPPRESSION_SYNTAX) {
      return true;
    }

    return false;
  }

  /**
   * Checks single comment for rules suppression commands.
   */
  private SuppressionRules checkRuleSuppression(int sline, String body, int syntaxType) {
    List<String> rulePatterns = new ArrayList<>();
    String sMessage = parseSuppressionSyntax(rulePatterns, body);
    if (sMessage == null) {
      sMessage = ""; //$NON-NLS-1$
    }

    // Without patterns there is nothing to suppress, so a comment with only a message yields null.
    if (rulePatterns.size() <= 0) { // no need to save not having any rules suppression
      return null;
    }

    // get only rules that are patterns for registered
    List<String> validPatterns = new ArrayList<>();
    Set<String> allRuleIdsSet = new HashSet<>();

    // A pattern is kept only if the rule provider expands it to at least one rule id. An empty
    // allRuleIdsSet is still returned, and the caller rejects it through getRulePatterns.
    for (String sRulePattern : rulePatterns) {
      Collection<String> ruleIds = _ruleInfoProvider.getRuleIds(sRulePattern);
      if (ruleIds != null && ruleIds.size() > 0) {
        validPatterns.add(sRulePattern);
        allRuleIdsSet.addAll(ruleIds);
      }
    }

    SuppressionRules srules = new SuppressionRules(sline, allRuleIdsSet, validPatterns, sMessage, syntaxType);
    Logger.getLogger().debug(srules);
    return srules;
  }

  /**
   * Used while parsing rule suppression comments. Parses rule suppression comment in following form: <br>
   * &lt;RULE PATTERNS&gt; &lt;OPTIONAL MESSAGE BETWEEN <b>"</b>&gt; <br>
   * where rule patterns are separated by spaces or tabs.
   * @param rulePatterns
   *          List to which the found rule patterns are added.
   * @param sBody
   *          Text inside comment body.
   * @return the suppression message or <code>null</code> if there is none.
   */
  private static String parseSuppressionSyntax(List<String> rulePatterns, String sBody) {
    if (sBody == null || sBody.length() == 0) {
      return null;
    }

    // The last quote ends the pattern region, so patterns are read only before it. For example, in
    // A B "why" only A and B become patterns.
    int endRuleIdIndex = sBody.lastIndexOf(COMMENT_PREFIX);
    if (endRuleIdIndex == -1) {
      endRuleIdIndex = sBody.length();
    }

    // parse rules
    for (int cp = 0, sp = 0; cp < endRuleIdIndex; cp = sp + 1) {
      sp = UString.indexOf(sBody, RULE_SEPARATOR, '\t', cp);
      if (sp == -1 || sp > endRuleIdIndex) {
        sp = endRuleIdIndex;
      }

      String syntax = sBody.substring(cp, sp).trim();
      // A token opening with a quote marks the start of the message. The scan jumps past the next
      // quote so words inside the message are not taken as patterns.
      if (syntax.indexOf(COMMENT_PREFIX) == 0) {
        // start of message not end of token
        sp = sBody.indexOf(COMMENT_PREFIX, cp + 1) + 1;
      } else if (syntax.indexOf(COMMENT_PREFIX) > 0) {
        // rule with an attached reason: Rule1"Reason"
        rulePatterns.add(syntax.substring(0, syntax.indexOf(COMMENT_PREFIX)));
        sp = sBody.indexOf(COMMENT_PREFIX, sBody.indexOf(COMMENT_PREFIX, cp) + 1);
      } else if (syntax.length() > 0) {
        rulePatterns.add(syntax);
      }
    }

    if (rulePatterns.size() == 0) {
      return null;
    }

    int commentBegin = sBody.indexOf(COMMENT_PREFIX);
    if (commentBegin == -1) {
      return null; // Lack of comment in the suppression syntax
    }

    int commentEnd = sBody.lastIndexOf(COMMENT_PREFIX);
    // A single quote with no closing one makes the message run to the end of the body.
    if (commentEnd == commentBegin) {
      commentEnd = sBody.length();
    }
    if (commentEnd == -1) {
      return null; // Lack of comment in the suppression syntax
    }

    // get message
    String sSuppMessage = sBody.substring(commentBegin + 1, commentEnd);
    // Empty quotes give null, which the caller turns into an empty description.
    if (sSuppMessage.length() == 0) {
      return null;
    }

    return sSuppMessage;
  }

  /**
   * Checks the suppression syntax type base on the marker of suppression syntax
   * @param sSyntax
   *          Single line suppression syntax type
   * @return Suppression syntax code
   */
  private static int getSuppressionSyntaxType(String sSyntax) {
    if (sSyntax == null) {
      return SuppressionRules.INVALID_SUPPRESSION_SYNTAX;
    }

    sSyntax = sSyntax.trim();

    // Markers are compared case-insensitively because CASE_SENSITIVE is false.
    if (equals(SUPPRESSION_BEGIN_CODE_MARKER, sSyntax)) {
      return SuppressionRules.GROUP_SUPPRESSION_START_SYNTAX;
    }
    if (equals(SUPPRESSION_END_CODE_MARKER, sSyntax)) {
      return SuppressionRules.GROUP_SUPPRESSION_END_SYNTAX;
    }
    if (equals(LINE_SUPPRESSION_CODE_MARKER, sSyntax)) {
      return SuppressionRules.LINE_SUPPRESSION_SYNTAX;
    }
    if (equals(NEXT_LINE_SUPPRESSION_CODE_MARKER, sSyntax)) {
      return SuppressionRules.NEXT_LINE_SUPPRESSION_SYNTAX;
    }
    return SuppressionRules.INVALID_SUPPRESSION_SYNTAX;
  }

  private static boolean equals(String sInput1, String sInput2) {
    if (sInput1 == null || sInput2 == null) {
      return false;
    }
    return CASE_SENSITIVE ? sInput1.equals(sInput2) : sInput1.equalsIgnoreCase(sInput2);
  }

  public static final String SUPPRESSION_BEGIN_CODE_MARKER = Messages.SUPPRESSION_BEGIN_SYNTAX_CODE_MARKER;

  public static final String SUPPRESSION_END_CODE_MARKER = Messages.SUPPRESSION_END_SYNTAX_CODE_MARKER;

  public static final String LINE_SUPPRESSION_CODE_MARKER = Messages.LINE_SUPPRESSION_CODE_MARKER;

  public static final String NEXT_LINE_SUPPRESSION_CODE_MARKER = Messages.NEXT_LINE_SUPPRESSION_CODE_MARKER;

  private static final boolean CASE_SENSITIVE = false;
}
