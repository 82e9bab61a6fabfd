package com.ellelia.xtest.suppressions.comment;

import com.ellelia.xtest.common.containers.TwoString;
import com.ellelia.xtest.common.services.ParasoftServiceProxy;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.suppressions.RuleIdPattern;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Parses suppression comments out of one source line, scanning comments from right to left so that
 * a line may hold several of them.
 */
public class CommentSuppressionsParser {

  private final ParasoftServiceProxy<IRulesService> _rulesServiceProxy;

  public CommentSuppressionsParser( IParasoftServiceContext context ) {
    _rulesServiceProxy = new ParasoftServiceProxy<IRulesService>( IRulesService.class, context );
  }

  /**
   * @param comments a set of possible comments as pairs (comment prefix, suffix). The suffix is
   *          optional and can be null.
   */
  public List<CommentSuppressionRecord> parse( String line, int lineNumber, Set<TwoString> comments ) {
    // Stays null until a record is found, so a line with no suppression yields null, not an empty
    // list.
    List<CommentSuppressionRecord> result = null;
    String lineToParse = line;
    // Text of comments to the right that had no marker; its quoted reason may belong to a marker
    // comment further left.
    String remainder = ""; // remainder of the comment containing the suppression syntax

    while (true) {
      // Lines may have more than one line comment (one after the other). In such a situation only
      // the last one is considered to be a real line comment.
      int lastCommentIndex = -1;
      TwoString lastComment = null;
      // Picks the right-most start of any known comment prefix; ties keep the prefix seen first in
      // set iteration order.
      for (TwoString comment : comments) {
        int matchIndex = lineToParse.lastIndexOf( comment.getFirstString() );
        if (matchIndex > lastCommentIndex) {
          lastCommentIndex = matchIndex;
          lastComment = comment;
        }
      }

      // Ends the loop; each pass cuts the line at the found prefix, so the line shrinks and the
      // loop always stops.
      if (lastComment == null) {
        // no comment found in line
        break;
      }

      // get the body of the comment
      String commentText = lineToParse.substring( lastCommentIndex + lastComment.getFirstString().length() );

      // strip comment suffix
      if (UString.isNonEmpty( lastComment.getSecondString() )) {
        // The last suffix occurrence is used, so a suffix inside the body is kept; a missing
        // suffix leaves the body to end of line.
        int matchIndex = commentText.lastIndexOf( lastComment.getSecondString() );
        if (matchIndex != -1) {
          commentText = commentText.substring( 0, matchIndex );
        }
      }

      // Remove the possible leading spaces.
      commentText = trimLeadingWhitespace( commentText );

      // Get the comment beginning.
      int sp = UString.indexOf( commentText, RULE_SEPARATOR, '\t', 0 );
      // A marker must be followed by a space or tab; a tab still counts when sp is found, but with
      // sp == 0 the whole text is taken as the marker.
      String syntax = (sp > 0 ? commentText.substring( 0, sp ) : commentText);
      int syntaxType = getSuppressionSyntaxType( syntax );

      // Only the four markers give a type: 0 line, 1 next line, 2 block begin, 3 block end.
      if (syntaxType != -1) {
        // Try to get the body of the recognized syntax.
        String commentBody = (sp > 0) //
          ? commentText.substring( sp + 1 )
          : "";

        // If the violation reason is not empty, then the last part of the
        // suppression comment may be ended.
        commentBody = addReasonFromRemainderIfAny( commentBody, remainder );
        // Cleared so the same trailing text is never joined to a second marker further left.
        remainder = ""; // reset remainder
        List<RuleIdPattern> rulePatterns = new ArrayList<RuleIdPattern>();

        // The violation reason may be also specified within the syntax.
        // An empty reason is allowed.
        String sMessage = parseSuppressionSyntax( rulePatterns, commentBody );

        // A marker with no rule ids makes no record, even with a reason.
        if (!rulePatterns.isEmpty()) {
          if (sMessage == null) {
            sMessage = "";
          }
          CommentSuppressionRecord suppressionRecord = new CommentSuppressionRecord( lineNumber,
              lastCommentIndex, syntaxType, rulePatterns, sMessage );
          if (result == null) {
            result = new LinkedList<CommentSuppressionRecord>();
          }
          // Inserted at the front because comments are met right to left, keeping records in
          // left-to-right order.
          result.add( 0, suppressionRecord );
        }
      } else {
        // A line may end with more then one comment. If the comment that is near the end of the
        // line (on right side) does not contain the suppression syntax, then comments from left can
        // contain that syntax. In such a case, we need to concatenate these comments in order to
        // get rules and reason.
        remainder = lineToParse.substring( lastCommentIndex ) + remainder;
      }

      // reset the line to parse and continue processing the line
      lineToParse = lineToParse.substring( 0, lastCommentIndex );
    }

    // May be null; callers must check before iterating.
    return result;
  }

  /**
   * Appends the remainder up to and including its last quote, but only when the marker body
   * already opened a quote.
   */
  private static String addReasonFromRemainderIfAny( String commentText, String remainder ) {
    if (remainder.isEmpty()) {
      // there is nothing to process if remainder is not defined!
      return commentText;
    }
    int endCommentIndex = remainder.lastIndexOf( '"' );
    // Example: body 'R1 "start' and remainder '// end" x' give 'R1 "start// end"'.
    if (commentText.indexOf( '"' ) != -1 && endCommentIndex != -1) {
      // if we have a quote on the left side and also on the right side, then there is the
      // violation message, which has to be added at the end of the
      // current comment text
      remainder = remainder.substring( 0, endCommentIndex + 1 );
      return commentText + remainder;
    }

    return commentText;
  }

  /**
   * @return a comment text with the first space characters removed.
   */
  private static String trimLeadingWhitespace( String commentText ) {
    // Returns the same instance when nothing is trimmed.
    int startIndex;
    for (startIndex = 0; startIndex < commentText.length(); ++startIndex) {
      if (!Character.isWhitespace( commentText.charAt( startIndex ) )) {
        break;
      }
    }

    return startIndex == 0 //
      ? commentText
      : commentText.substring( startIndex );
  }

  /**
   * The syntax of the comment is '[ruleId1 ruleId2 ...] ["reason"]' or only empty reason.
   *
   * @param rulePatterns the rule patterns are added. The main parameter.
   * @param sBody the suppression syntax to parse.
   * @return the parsed violation reason. It can be null. It is not the main result of this method.
   */
  private String parseSuppressionSyntax( List<RuleIdPattern> rulePatterns, //
      String sBody ) {

    // The comment can include a user-defined reason of suppression violation.
    // We assume that this reason ends with space or quote (") or tab.
    // Ignore quotes within the body.
    int endRuleIdIndex = sBody.lastIndexOf( '"' );
    // With no quote the whole body is read as rule ids.
    if (endRuleIdIndex == -1) {
      endRuleIdIndex = sBody.length();
    }

    // The syntax of the comment is '[ruleId1 ruleId2 ...] [reason]'. If the reason is empty, then
    // this stays a valid syntax.
    for (int cp = 0, sp; cp < endRuleIdIndex; cp = sp + 1) {
      // Tokens split on space or tab; a separator past the last quote is clamped to it.
      sp = UString.indexOf( sBody, RULE_SEPARATOR, '\t', cp );
      if (sp == -1 || sp > endRuleIdIndex) {
        sp = endRuleIdIndex;
      }
      String syntax = sBody.substring( cp, sp ).trim();
      // A token starting with a quote is the reason; the scan jumps past its closing quote, or to
      // index 0 when there is none, which restarts the loop after cp.
      if (syntax.indexOf( '"' ) == 0) {
        // We could get the string instead of the rule id. This can only occur when the current
        // suppression syntax is the last one. However, there is the particular case
        // when a violation reason also starts with quotes. Because of this, we parse the reason in
        // a standard way.
        sp = sBody.indexOf( '"', cp + 1 ) + 1;
      } else if (syntax.indexOf( '"' ) > 0) {
        // A reason attached to the rule id: Rule1"Reason".
        rulePatterns.add( RuleIdPattern.parse( syntax.substring( 0, syntax.indexOf( '"' ) ),
            _rulesServiceProxy.getService() ) );
        sp = sBody.indexOf( '"', sBody.indexOf( '"', cp ) + 1 );
      } else if (!syntax.isEmpty()) {
        RuleIdPattern pattern = RuleIdPattern.parse( syntax, _rulesServiceProxy.getService() );
        rulePatterns.add( pattern );
      }
    }

    // With no rule ids the reason is dropped too.
    if (rulePatterns.isEmpty()) {
      return null;
    }

    // Take out the violation reason
    int commentBegin = sBody.indexOf( '"' );
    if (commentBegin == -1) {
      return null;
    }
    int commentEnd = sBody.lastIndexOf( '"' );
    // One quote only: the reason runs from it to the end of the body, for example '"why' gives
    // 'why'.
    if (commentEnd == commentBegin) {
      commentEnd = sBody.length();
    }
    if (commentEnd == -1) {
      return null;
    }

    String sSuppMessage = sBody.substring( commentBegin + 1, commentEnd );
    // An empty reason is returned as null; parse turns null into an empty message.
    if (sSuppMessage.isEmpty()) {
      return null;
    }
    return sSuppMessage;
  }

  /**
   * @return the syntax type index or -1 if the syntax is not recognized.
   */
  private static int getSuppressionSyntaxType( String sSyntax ) {
    // Markers compare trimmed and without case.
    if (sSyntax == null) {
      return -1;
    }

    sSyntax = sSyntax.trim();

    if (SUPPRESSION_BEGIN_CODE_MARKER.equalsIgnoreCase( sSyntax )) {
      return 2;
    }
    if (SUPPRESSION_END_CODE_MARKER.equalsIgnoreCase( sSyntax )) {
      return 3;
    }
    if (LINE_SUPPRESSION_CODE_MARKER.equalsIgnoreCase( sSyntax )) {
      return 0;
    }

    if (NEXT_LINE_SUPPRESSION_CODE_MARKER.equalsIgnoreCase( sSyntax )) {
      return 1;
    }

    return -1;
  }

  // ////////////////////////////////////////////////////////////////////////////////////////////
  // CONSTANTS

  /** Text that indicates the start of a suppression block. */
  public static final String SUPPRESSION_BEGIN_CODE_MARKER = Messages.SUPPRESSION_BEGIN_SYNTAX_CODE_MARKER;

  /** Text that indicates the end of a suppression block. */
  public static final String SUPPRESSION_END_CODE_MARKER = Messages.SUPPRESSION_END_SYNTAX_CODE_MARKER;

  /** Text that indicates a single line suppression record. */
  public static final String LINE_SUPPRESSION_CODE_MARKER = Messages.LINE_SUPPRESSION_CODE_MARKER;

  /** Text that indicates a single line suppression record in code. */
  public static final String NEXT_LINE_SUPPRESSION_CODE_MARKER = Messages.NEXT_LINE_SUPPRESSION_CODE_MARKER;

  /**
   * Delimiter for the rules list and the supression reason.
   */
  public static final char RULE_SEPARATOR = ' ';

  /**
   * Begin of the supression reason.
   */
  static final char COMMENT_PREFIX = '"';
}
