/*
 * Decides whether a violation on a given line is suppressed by recorded suppression comments, and
 * returns the message of the comment that suppresses it. Records are stored per comment line in an
 * ordered map. getSuppressMessage walks every line up to the queried one in ascending order,
 * checking same-line comments, stacked next-line comments and open block suppressions. Matching is
 * done by RuleIdPattern, using a rules service fetched from the proxy each time. cleanup empties
 * the map so the object can be filled again.
 */
package com.ellelia.xtest.suppressions.comment;

import com.ellelia.xtest.common.services.ParasoftServiceProxy;
import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.results.api.AbstractRuleViolation;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IRuleEquivalentViolation;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.suppressions.ICommentSuppressions;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.suppressions.RuleIdPattern;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class CommentSuppressions implements ICommentSuppressions {

  /**
   * The ordered keys let headMap return exactly the comment lines at or above a queried line.
   */
  private final TreeMap<Integer, List<CommentSuppressionRecord>> _suppressionRecordsMap = 
    new TreeMap<Integer, List<CommentSuppressionRecord>>();
  private final ParasoftServiceProxy<IRulesService> _rulesServiceProxy;
  
  CommentSuppressions( IParasoftServiceContext context ) {
    _rulesServiceProxy = new ParasoftServiceProxy<IRulesService>( IRulesService.class, context );
  }
  
  public void cleanup() {
    _suppressionRecordsMap.clear();
  }
  
  /**
   * True as soon as any line has been added, even when its record list is empty.
   */
  public boolean hasSuppression() {
    if (_suppressionRecordsMap.size() > 0) {
      return true;
    }
    return false;
  }
  
  public boolean isRuleSupressed(int line, String sRuleId) {
    String sMsg = getSuppressMessage(line, sRuleId);
    if (sMsg != null) {
      return true;
    }
    return false;
  }

  public String getSuppressMessage(int line, String sRuleId) {
    // Wraps the bare rule id in a minimal violation for matching. Only the rule id is meaningful,
    // and the location and analyzer getters throw if anything calls them.
    return getSuppressMessage(line, new AbstractRuleViolation(sRuleId, "", null) { //NON-NLS-1$
      public IResultLocation getResultLocation() {
        throw new UnsupportedOperationException();
      }
      public String getLanguageId() {
        throw new UnsupportedOperationException();
      }
      public String getNamespace() {
        throw new UnsupportedOperationException();
      }
      public String getAnalyzerId() {
        throw new UnsupportedOperationException();
      }
    });
  }
  
  public String getSuppressMessage(int line, IRuleViolation violation) {
    // headMap(line + 1) includes the queried line itself, which same-line comments need.
    Map<Integer, List<CommentSuppressionRecord>> lowerRecords = _suppressionRecordsMap.headMap(line + 1);
    // Holds the message of the most recent matching block start; a later matching start replaces
    // it.
    String blockSuppressionDescription = null;
    List<CommentSuppressionRecord> nextLineSuppressions = new ArrayList<CommentSuppressionRecord>();
    
    for (Map.Entry<Integer, List<CommentSuppressionRecord>> entry : lowerRecords.entrySet()) {
      List<CommentSuppressionRecord> srules = entry.getValue();
      boolean anyNextLineSuppression = false;
      for (CommentSuppressionRecord srule : srules) {
        // A same-line comment applies only when it sits on the queried line, and the first match
        // returns its message.
        if (srule.isSingleLineSuppression()) {
          if (srule.getSuppressionCommentLine() == line) {
            if (match(violation, srule.getRulePatterns())) {
              return srule.getMessage();
            }
          }
        }
        else if (srule.isNextLineSuppression()) {
          // A pending next-line comment not directly above this one is stale, so the stack starts
          // over.
          if (!nextLineSuppressions.isEmpty()
              && nextLineSuppressions.get(nextLineSuppressions.size() - 1).getSuppressionCommentLine() + 1
                  < srule.getSuppressionCommentLine()) {
            nextLineSuppressions.clear();
          }
          // Next-line comments on consecutive lines stack. With such comments at lines 8 and 9,
          // line 10 is checked against line 8's patterns and then line 9's. A gap drops the
          // pending ones, checked above.
          if (srule.getSuppressionCommentLine() + 1 == line) {
            for (CommentSuppressionRecord suppressionRecord : nextLineSuppressions) {
              if (match(violation, suppressionRecord.getRulePatterns())) {
                return suppressionRecord.getMessage();
              }
            }
            if (match(violation, srule.getRulePatterns())) {
              return srule.getMessage();
            }
            nextLineSuppressions.clear();
          } else {
            nextLineSuppressions.add(srule);
          }
          anyNextLineSuppression = true;
        }
        else if (srule.isStartGroupSuppression()) {
          // Blocks stay open from their start line onward, and a start with no matching end still
          // suppresses the queried line.
          if (match(violation, srule.getRulePatterns())) {
            blockSuppressionDescription = srule.getMessage();
          }
        }
        else if (srule.isEndGroupSuppression()) {
          // An end comment only closes a block that is currently open for this violation.
          if (blockSuppressionDescription != null) {
            if (matchEndGroup(violation, srule.getRulePatterns())) {
              blockSuppressionDescription = null;
            }
          }
        } else {
          Logger.getLogger().error("Unknown syntax of suppressions"); //NON-NLS-1$
        }
      }
      // A line holding only other kinds of comment breaks any stack of next-line comments.
      if (!anyNextLineSuppression) {
        nextLineSuppressions.clear();
      }
    }
    // The result is non-null only when a matching block is still open at the queried line.
    return blockSuppressionDescription;
  }

  private boolean match(IRuleViolation violation, List<RuleIdPattern> rulePatternList) {
    // The service may be null, and RuleIdPattern then matches on text alone.
    IRulesService rulesService = _rulesServiceProxy.getService();
    for (RuleIdPattern pattern : rulePatternList) {
      if (pattern.match(violation, rulesService)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Closing a block also accepts patterns that name a suppression equivalent of the violation's
   * rule, so an end written for an equivalent id still ends the block.
   */
  private boolean matchEndGroup(IRuleViolation violation, List<RuleIdPattern> rulePatternList) {
    if (match(violation, rulePatternList)) {
      return true;
    }
    IRulesService rulesService = _rulesServiceProxy.getService();
    if (rulesService == null) {
      // Equivalents come from the rules service, so without it only the direct match counts.
      return false;
    }

    List<String> equivalentRuleIds =  rulesService.getSuppressionEquivalents(violation.getRuleId());
    String sOriginalRuleId;
    if (violation instanceof IRuleEquivalentViolation) {
      sOriginalRuleId = ((IRuleEquivalentViolation)violation).getOriginalViolation().getRuleId();
    } else {
      sOriginalRuleId = violation.getRuleId();
    }
    
    for (String sEquivId : equivalentRuleIds) {
      for (RuleIdPattern pattern : rulePatternList) {
        if (pattern.match(sEquivId, sOriginalRuleId, rulesService)) {
          return true;
        }
      }
    }
    return false;
  }

  public void addSuppressionRecords(int lineNumber, List<CommentSuppressionRecord> recordList) {
    // A second call for the same line replaces that line's records rather than appending to them.
    _suppressionRecordsMap.put(lineNumber, recordList);
  }

}
