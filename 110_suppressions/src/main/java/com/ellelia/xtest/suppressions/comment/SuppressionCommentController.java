package com.ellelia.xtest.suppressions.comment;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.text.UString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Recognizes suppression comments by their leading marker, parses the rule patterns and optional
 * quoted reason that follow, and keeps only patterns the rule info provider resolves to at least
 * one rule ID.
 */
public class SuppressionCommentController {

   public static final String SUPPRESSION_BEGIN_SYNTAX = Messages.SUPPRESSION_BEGIN_SYNTAX_CODE_MARKER;
   public static final String SUPPRESSION_END_SYNTAX = Messages.SUPPRESSION_END_SYNTAX_CODE_MARKER;
   public static final String LINE_SUPPRESSION = Messages.LINE_SUPPRESSION_CODE_MARKER;
   
   static final String SUPPRESS_ALL = "ALL"; //$NON-NLS-1$

   /** Separates at the rule pattern level:  Rule1 Rule2 "Reason" */ 
   public final static char RULE_SEPARATOR = ' ';
   /** Separates at the rule level:  Rule1-MINOR */
   static final char SEVERITY_SEPARATOR = '-';
   /** Separates at the rule level:  Category1.Category2.RuleID - all parts are independent */
   static final char CATEGORY_SEPARATOR = '.';
   /** Addition to rule pattern:  Rule1"Reason" */
   static final char COMMENT_PREFIX = '"';
   
   /** Comparisons and matching are case insensitive */
   private static final boolean CASE_SENSITIVE = false;
   /**
    * Type codes returned by getSuppressionType; checkComment tests for -1 literally, so
    * INVALID_SYNTAX must stay -1.
    */
   private static final int INVALID_SYNTAX = -1;
   private static final int SINGLE_SUPPRESSION = 0;
   private static final int GROUP_SUPPRESSION_START = 1;
   private static final int GROUP_SUPPRESSION_END = 2;

   private final IRuleInfoProvider _ruleInfoProvider;

   
   public SuppressionCommentController( IRuleInfoProvider rulesInfoProvider) {
      _ruleInfoProvider = rulesInfoProvider;
   }

   /**
    * Is this a proper suppression comment? Then pick details ...
    * 
    * @return Occurrences of suppression rules found in the comment, null if non found.
    */
   SuppressionRules checkComment( List<CommentSuppressionData> lineComments) {
      // Stays null until some comment yields a valid pattern; later finds on other lines are
      // merged into the first one, which keeps its line, type and description.
      SuppressionRules sr = null;
      for( CommentSuppressionData comment : lineComments) {
         ISourceRange range = comment.getSourceRange();
         int lineNumber = range.getStartLine();
         String body = comment.getBody();
         
         if (0 == body.length()) {
            continue;
         }

         // A separator at index 0 leaves the whole body as the marker candidate, so it will not
         // match a marker and the comment is skipped.
         int sp = UString.indexOf(body, RULE_SEPARATOR, '\t', 0);
         String syntax = body; 
         if( sp > 0) {
            syntax = body.substring( 0, sp);
         }
         int type = getSuppressionType( syntax);
         if (type == -1) {
            continue;
         }
         
         /* Comment syntax is valid. */
         
         // precheck - valid rule patterns (by creating any instance - a group or a single rule we will again
         // check valid rule patterns and store them for further dispatching and matching)
         SuppressionRules found = null;
         // When there is no separator sp is -1, so substring(0) keeps the whole body, i.e. the
         // marker itself is parsed as a rule pattern.
         body = body.substring(sp + 1);
         body = body.trim();
         if (body.length() > 0) {
            found = checkRuleSuppression( lineNumber, body, type);
         }
         
         // collect all occurrences of valid rule patterns from multiple comments (different lines)
         if (found != null) {
            if( sr == null) {
               sr = found;   
            } else {
               sr.addRuleIds( found.getRuleIds());
               sr.addSuppressionPatterns( found.getRulePatterns());
            }
         }
      }
      
      return sr;
   }
   
   
   /**
    * Same marker test as checkComment, without resolving rules: true for any comment whose first
    * word is a suppression marker, even with no rules after it.
    */
   static boolean isSuppressionComment( String commentText) {
      String body = commentText.trim();
      if (0 == body.length()) {
         return false;
      }
      
      int sp = UString.indexOf(body, RULE_SEPARATOR, '\t', 0);
      String syntax = body; 
      if( sp > 0) {
         syntax = body.substring( 0, sp);
      }
      int type = getSuppressionType( syntax);
      if (type != -1) {
         return true;
      }
      return false;
   }
   
   /**
    * Check rule suppression (single line or group).
    * 
    * @param body              Suppression comment body (with rules, severities etc.).
    * @param type              Syntax type.
    * 
    * @return SuppressionRules object with suppression data
    */
   private SuppressionRules checkRuleSuppression( int sline, String body, int type) {
      // Begin and end markers both make a group suppression; only the begin marker clears the
      // end-group flag passed to SuppressionRules.
      boolean bGroup                = type == GROUP_SUPPRESSION_START || type == GROUP_SUPPRESSION_END;
      List<String> rulePatterns     = new ArrayList<>();
      
      /* Suppression comment is in valid syntax. */
      String sMessage = parseSuppressionSyntax( rulePatterns, body);

      // A missing or empty reason is stored as an empty string, never null.
      if (sMessage == null) {
         sMessage = "";
      }

      if (rulePatterns.size() <= 0) {
         return null;
      }
      
      // first - check valid rule patterns and store them for further dispatching and matching
      List<String> validPatterns = new ArrayList<>();
      Set<String> allRuleIdsSet = new HashSet<>();
      // Patterns that resolve to no rule IDs are dropped silently; the result carries only
      // resolvable patterns and the union of their IDs.
      for (String sRulePattern : rulePatterns) {
         Collection<String> ruleIds = _ruleInfoProvider.getRuleIds( sRulePattern);
         if (ruleIds != null && ruleIds.size() > 0) {
            validPatterns.add(sRulePattern);
            allRuleIdsSet.addAll( ruleIds);
         } 
      }

      if( validPatterns.size() <= 0) {
         return null;
      }

      // second - store those valid rule patterns
      SuppressionRules srules =
         new SuppressionRules(sline, allRuleIdsSet, validPatterns, !bGroup, type != GROUP_SUPPRESSION_START);
      srules.setDescription(sMessage);
      Logger.getLogger().debug(srules);
      
      return srules;
   }
   

   
   /**
    * Check suppression comment syntax.
    * 
    * @return       Suppression message.
    */
   private static String parseSuppressionSyntax( List<String> rulePatterns, String sBody ) {
      if( sBody == null || sBody.length() == 0) {
         return null;
      }

      // Rule patterns are read only up to the last quote; everything after it is ignored. Example:
      // R1 R2 "why" gives patterns R1 and R2.
      int endRuleIdIndex = sBody.lastIndexOf( '\"' );
      if( endRuleIdIndex == -1) {
         endRuleIdIndex = sBody.length();
      }

      for(int cp = 0, sp; cp < endRuleIdIndex; cp = sp+1) {
         sp = UString.indexOf( sBody, RULE_SEPARATOR, '\t', cp );
         if(sp == -1 || sp > endRuleIdIndex) {
            sp = endRuleIdIndex;
         }

         String syntax = sBody.substring( cp, sp).trim();
         // A token starting with a quote jumps past the next closing quote, so quoted text among
         // the rules is not taken as a pattern.
         if( syntax.indexOf( '\"') == 0) {
            // skip any comment
            sp = sBody.indexOf( '\"', cp+1) + 1;
         } else {
            int quote = syntax.indexOf( COMMENT_PREFIX);
            if( quote > 0) {
               // rule with an attached reason: Rule1"Reason"
               rulePatterns.add( syntax.substring( 0, quote));
               sp = sBody.indexOf( '\"', sBody.indexOf( '\"', cp) + 1);
            } else if( syntax.length() > 0) {
               rulePatterns.add( syntax);
            }  
         }
      }

      if( rulePatterns.size() == 0) {
         return null;
      }

      int commentBegin = sBody.indexOf('\"');
      if (commentBegin == -1) {
         return null;
      }
      int commentEnd = sBody.lastIndexOf('\"');
      
      // A single quote means the reason runs to the end of the body, e.g. R1 "why gives reason
      // why.
      if (commentEnd == commentBegin) {
         commentEnd = sBody.length(); 
      }

      if (commentEnd == -1) {
         return null;
      }
      String sSuppMessage = sBody.substring(commentBegin + 1, commentEnd);

      if(sSuppMessage.length() == 0) {
         return null;
      }

      return sSuppMessage;
   }

   
   /**
    * Get comment type - INVALID_SYNTAX if this isn't our expected suppression comment.
    * 
    * @return Suppression type.
    */
   private static int getSuppressionType( String sSyntax) {
      if( sSyntax == null) {
         return INVALID_SYNTAX;
      }

      sSyntax = sSyntax.trim();
      
      if( equals( SUPPRESSION_BEGIN_SYNTAX, sSyntax)) {
         return GROUP_SUPPRESSION_START;
      } else if( equals( SUPPRESSION_END_SYNTAX, sSyntax)) {
         return GROUP_SUPPRESSION_END;
      } else if( equals( LINE_SUPPRESSION, sSyntax)) {
         return SINGLE_SUPPRESSION;
      }
      
      return INVALID_SYNTAX;
   }   

   
   /**
    * Matching is case-insensitive while CASE_SENSITIVE is false; null on either side never
    * matches.
    */
   @SuppressWarnings("unused")
   private static boolean equals( String sInput1, String sInput2 ) {
      if(sInput1 == null || sInput2 == null) {
         return false;
      } else if( CASE_SENSITIVE) {
         return sInput1.equals( sInput2);
      } 
      return sInput1.equalsIgnoreCase( sInput2);
   }
}
