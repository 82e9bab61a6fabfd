/*
 * Holds one file's suppression comments, keyed by line. checkSuppressionComment parses comments
 * through the controller and stores the result under its line. A query walks every stored entry at
 * or above the queried line in line order: begin entries add rule ids to a running set, end
 * entries remove them, and single-line entries count only on their own line. The description of
 * the comment that decides the result is returned, or null when the rule is not suppressed.
 */
package com.ellelia.xtest.suppressions.comment;

import com.ellelia.xtest.results.api.suppressions.ICommentSuppressions;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class RuleSuppressions implements ICommentSuppressions {

  /**
   * Sorted so that headMap returns entries in line order, which the scan in getSuppressMessage
   * depends on. Each line holds one entry, and a later put on the same line replaces the earlier
   * one.
   */
  private final TreeMap<Integer, SuppressionRules> _suppressionMap; // line - > rule
  private SuppressionCommentController _controller;

  /**
   * Creates suppressions without initial content.
   * 
   * @param ruleInfoProvider 
   */
  RuleSuppressions( IRuleInfoProvider ruleInfoProvider ) {
    this( ruleInfoProvider, null );
  }

  RuleSuppressions(
    IRuleInfoProvider ruleInfoProvider,
    Map<Integer, SuppressionRules> initMap ) {
    _suppressionMap = new TreeMap<Integer, SuppressionRules>();
    _controller = new SuppressionCommentController( ruleInfoProvider );
    // The entries are copied, so later changes to initMap do not reach this object.
    if( initMap != null ) {
      _suppressionMap.putAll( initMap );
    }
  }

  /**
   * After cleanup the controller is null, so checkSuppressionComment must not be called again.
   */
  public void cleanup() {
    _controller = null;
    _suppressionMap.clear();
  }

  public boolean hasSuppression() {
    if( _suppressionMap.size() > 0 ) {
      return true;
    } 
    // else suppressionMap empty
    return false;
  }

  @Override
  public boolean isRuleSupressed( int line, String sRuleId ) {
    if( getSuppressMessage(line, line, sRuleId) != null ) {
      return true;
    }
    return false;
  }

  @Override
  public String getSuppressMessage( int line, String sRuleId ) {
    return getSuppressMessage(line, line, sRuleId);
  }

  /**
   * With a range, the start line's message is returned only when the end line also suppresses the
   * rule. The public methods pass the same line twice, so only the first lookup runs and the
   * block-only flag is false.
   */
  private String getSuppressMessage( int sline, int eline, String sRuleId ) {
    boolean block_comm_only = sline < eline;

    String sd = getSuppressMessage( sline, sRuleId, block_comm_only );
    if( sd == null || sline >= eline ) {
      return sd;
    }
 
    String esd = getSuppressMessage( eline, sRuleId, block_comm_only );
    if( esd == null) {
      sd = null;
    }
    return sd;
  }

  private String getSuppressMessage( int sline, String sRuleId, boolean check_block_comment_only ) {

    Map<Integer, SuppressionRules> map = _suppressionMap.headMap( Integer.valueOf(sline + 1) );

    SuppressionRules srules_scope = null;
    // The rule ids inside currently open groups, built up as the entries are visited.
    final Set<String> supressed_rules = new HashSet<String>();

    for( Map.Entry<Integer, SuppressionRules> entry : map.entrySet() ) {
      SuppressionRules srules = entry.getValue();
      if( check_block_comment_only || !srules.isSingleLineSuppression() ) {
        Set<String> rs = srules.getRuleIds();
        if( srules.isEndGroupSuppression() ) {
          supressed_rules.removeAll( rs );
        }
        else {
          supressed_rules.addAll( rs );
        }
        if( supressed_rules.contains( sRuleId) ) {
          if( !srules.isEndGroupSuppression() && rs.contains( sRuleId) ) {
            srules_scope = srules;
          }
        }
        else {
          srules_scope = null;
        }
      }
      else if( srules.getSuppressionCommentLine() == sline && srules.contain( sRuleId) ) {
        srules_scope = srules;
        break;
      }
    }

    return (srules_scope != null) ? srules_scope.getDescription() : null;
  }

  /**
   * 
   * @param lineNumber
   * @param lineComments
   * @return true when suppress comment for entire group found
   */
  public boolean checkSuppressionComment( int lineNumber, List<CommentSuppressionData> lineComments ) {
    // A null result means the comments hold no suppression, and nothing is stored.
    SuppressionRules rules = _controller.checkComment( lineComments );
    if( rules == null ) {
      return false;
    }

    _suppressionMap.put( lineNumber, rules );
    Logger.getLogger().debug( "Add suppress rule " + rules + " on line " + lineNumber );
    return true;
  }

}
