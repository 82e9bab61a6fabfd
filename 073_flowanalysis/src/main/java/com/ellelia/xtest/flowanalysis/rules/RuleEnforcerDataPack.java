package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.checker.FAViolation;
import com.ellelia.xtest.flowanalysis.common.IStringConstants;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.rules.presentation.Util;
import com.ellelia.xtest.flowanalysis.util.FASetupProblem;
import com.ellelia.xtest.results.api.IResultsServiceContext;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Container gathering results of rules enforcers. Processing results of flow analysis can be
 * performed in two steps: per codebase unit and global for all codebase units. If rule enforcer
 * requires global postprocessing it should provide custom implementation of
 * {@link RuleEnforcerData}.
 */
public class RuleEnforcerDataPack implements Serializable {

  private static final long   serialVersionUID      = -5787755520955002660L;
  /** Data gathered during executing rule enforcers, keyed by rule id. */
  private final Map<String, RuleEnforcerData> _ruleEnforcerData = new HashMap<String, RuleEnforcerData>();

  /**
   * Ensures every analysed rule has a data entry, even an empty one, without replacing existing
   * data.
   */
  public void initializeRule(IRuleDescriptor rule) {
    synchronized (_ruleEnforcerData) {
      //codebase need to have already defined rule data specific for every rule used for analysis
      //if a particular codebase unit doesn't have any important results for this rule there should still
      //be empty rule data object
      if (!_ruleEnforcerData.containsKey(rule.getRuleDescription().getRuleId())) {
        _ruleEnforcerData.put(rule.getRuleDescription().getRuleId(), rule.createNewRuleData());
      }
    }
  }

  /**
   * Replaces any existing data for the rule id.
   */
  public void setRuleEnforcerData(String sRuleId,
                                  RuleEnforcerData ruleEnforcerData) {
    synchronized (_ruleEnforcerData) {
      _ruleEnforcerData.put(sRuleId, ruleEnforcerData);
    }
  }

  /**
   * Locks the other pack, then this one for each entry; merging two packs into each other at the
   * same time on different threads can deadlock.
   */
  public void merge(RuleEnforcerDataPack unit) {
    if (unit == null) {
      return;
    }
    synchronized (unit._ruleEnforcerData) {
      Iterator ruleIdsItr = unit._ruleEnforcerData.entrySet().iterator();
      while (ruleIdsItr.hasNext()) {
        Entry<String, RuleEnforcerData> entry = (Entry<String, RuleEnforcerData>) ruleIdsItr.next();
        synchronized (_ruleEnforcerData) {
          if (!_ruleEnforcerData.containsKey(entry.getKey())) {
            // The other pack's data object is shared, not copied, and later merges into this pack
            // modify it.
            _ruleEnforcerData.put(entry.getKey(), entry.getValue());
          }
          else {
            _ruleEnforcerData.get(entry.getKey()).merge(entry.getValue());
          }
        }
      }
    }
  }

  public RuleEnforcerData getRuleEnforcerData(String sRuleId) {
    synchronized (_ruleEnforcerData) {
      return _ruleEnforcerData.get(sRuleId);
    }
  }

  /**
   * Only rules whose post processor returns a non empty list appear in the result.
   */
  public Map<String, List<FAViolation>> postProcess(IResultsServiceContext context) {
    synchronized (_ruleEnforcerData) {
      Map<String, List<FAViolation>> result = new HashMap<String, List<FAViolation>>();

      final Iterator it = _ruleEnforcerData.entrySet().iterator();
      while (it.hasNext()) {
        Entry<String, RuleEnforcerData> entry = (Entry<String, RuleEnforcerData>) it.next();
        final String sRuleId = entry.getKey();
        // A failure in one rule is logged and reported as a setup problem; the other rules are
        // still post processed.
        try {
          RuleEnforcerData ruleData = entry.getValue();
          // Requires the post processor to be set; data restored from serialization has none and
          // lands in the catch below.
          List<FAViolation> violations = ruleData.getRulePostProcessor().postProcessRuleData(sRuleId,
                                                                                             ruleData);
          if (violations.size() > 0) {
            result.put(sRuleId,
                       violations);
          }
        }
        catch (Throwable thr) {
          String sMessage = sRuleId + " exception thrown during postprocessing: " + thr.getMessage();
          if (thr.getStackTrace().length > 0) {
            sMessage += IStringConstants.LINE_SEPARATOR
                + Util.getFirstParasoftStackTraceLine(thr.getStackTrace());
          }
          Logger.INSTANCE.error(sMessage);
          FASetupProblem setupProblem = new FASetupProblem("PostProcessProblem",
                                                           UFormat.format(com.ellelia.xtest.flowanalysis.util.Messages.FaPostProcessProblem,
                                                                          new Object[] { sRuleId }),
                                                           new String[0],
                                                           1);

          context.reportSetupResult(setupProblem);
        }
      }
      return result;
    }
  }

  public void clear() {
    synchronized (_ruleEnforcerData) {
      _ruleEnforcerData.clear();
    }
  }
}
