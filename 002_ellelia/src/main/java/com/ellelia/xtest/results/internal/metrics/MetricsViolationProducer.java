/*
 * Checks each metrics result against the thresholds in the test configuration and appends a
 * MetricsViolation to the caller's list for every threshold that rejects the value. The metric id
 * is first resolved through the cached RulesFinder to the rules tied to it, and each rule is
 * checked against its own threshold. If no rule is found, the metric id itself serves as the rule
 * id. Thresholds are read from configuration properties keyed by id plus a suffix, and the
 * validator that judges the value comes from MetricThresholdValidatorsFactory. The rules cache
 * belongs to the service context the producer was built for, which isValid compares against.
 */
package com.ellelia.xtest.results.internal.metrics;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.rules.IClonedRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IMappedRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.results.api.IMetricsResult;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.ResultLocation;
import com.ellelia.xtest.results.internal.metrics.validator.IMetricThresholdValidator;
import com.ellelia.xtest.results.internal.metrics.validator.MetricThresholdValidatorsFactory;
import com.ellelia.xtest.results.violations.MetricsViolation;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Creates metrics violations for metrics results whose values are not
 * accepted by the configured thresholds.
 */
public final class MetricsViolationProducer {

  /**
   * Service context this producer was created for.
   */
  private final IParasoftServiceContext _context;

  /**
   * Cached rules finder
   */
  private final RulesFinder _rulesFinder;

  /**
   * Appended to a rule id or metric id to form the key of the threshold text; for example, id "M"
   * reads property "M.Threshold".
   */
  private static final String THRESHOLD_SUFFIX = ".Threshold";

  /**
   * Appended to an id to form the key of the switch that must parse as true before the threshold
   * is read; a missing value or any other value turns the check off.
   */
  public static final String THRESHOLD_ENABELD_SUFFIX = ".ThresholdEnabled";


  /**
   * The rules service is reached only through the RulesFinder, so its cache lives exactly as long
   * as this producer.
   */
  MetricsViolationProducer(IParasoftServiceContext context, IRulesService rulesService) {
    _context = context;
    _rulesFinder = new RulesFinder(rulesService);
  }


  /**
   * Check metrics result according to thresholds and create a violation.
   * 
   * @param metricsResult metrics result.
   * @param results list of results into which violation should be added.
   * @param context context providing the test configuration with thresholds.
   */
  void processResult(IMetricsResult metricsResult, List<IResult> results,
                     IResultsServiceContext context) {

    // Any IllegalArgumentException raised inside the block is logged as a warning and stops
    // processing of this result. Violations already added for earlier rules stay in the list.
    try {
      IResultLocation location = metricsResult.getResultLocation();
      if (location != null) {
        ISourceRange originalSourceRange = location.getSourceRange();
        if (originalSourceRange.getStartLine() != originalSourceRange.getEndLine()) {
          location = new ResultLocation(location.getTestableInput(),
                                        new SourceRange(originalSourceRange.getStartLine()));
        }

      }
      String sLanguageId = metricsResult.getLanguageId();

      // A missing language id becomes an empty string, so every violation built below gets a
      // non-null value.
      if (sLanguageId == null) {
        sLanguageId = "";
      }

      // Cached per metric id, so later results for the same metric do not query the rules service
      // again.
      final List<IRuleDescription> applicableRules = _rulesFinder.getApplicableRules(metricsResult.getMetricId());

      if (!UCollection.isEmpty(applicableRules)) {

        // Each rule is judged on its own threshold, so a single metrics result can add several
        // violations, one for each rule that rejects the value.
        for (final IRuleDescription rule : applicableRules) {
          final String sAnalyserId = rule.getAnalyzerId();

          // The lookup is by rule id, not metric id, so mapped or cloned rules can each have their
          // own threshold and on/off switch.
          final String sThreshold = getThreshold(rule.getRuleId(), context);
          // A rule without an enabled threshold is skipped and never produces a violation.
          if (sThreshold == null) {
            continue;
          }

          final IMetricThresholdValidator metricThresholdValidator = MetricThresholdValidatorsFactory
              .getMetricThresholdValidator(sThreshold);

          final boolean bValueAccepted = metricThresholdValidator.accepts(metricsResult.getMetricValue());

          if (bValueAccepted) {
            continue;
          }

          // The violation carries the rule's id and analyzer id, the possibly shortened location,
          // and a message that names the rule's header.
          results.add(new MetricsViolation(rule.getRuleId(), sAnalyserId, location,
                                           createMessage(metricsResult, rule, metricThresholdValidator), sLanguageId));

        }
      }
      else {
        // With no rule found, the analyzer id is empty and the metric id stands in for both the
        // rule id and the name in the message.
        final String sAnalyserId = "";

        // use metric ID as rule ID when violation rule ID not found
        final String sThreshold = getThreshold(metricsResult.getMetricId(), context);
        if (sThreshold == null) {
          return;
        }

        final IMetricThresholdValidator metricThresholdValidator = MetricThresholdValidatorsFactory
            .getMetricThresholdValidator(sThreshold);

        final boolean bValueAccepted = metricThresholdValidator.accepts(metricsResult.getMetricValue());

        if (bValueAccepted) {
          return;
        }

        results.add(new MetricsViolation(metricsResult.getMetricId(), sAnalyserId, location,
                                         createMessage(metricsResult, null, metricThresholdValidator), sLanguageId));

      }
    }
    catch (IllegalArgumentException ex) {
      Logger.getLogger().warn(ex.getLocalizedMessage());
    }
  }


  /**
   * Tells the caller whether this producer, and its rules cache, can be reused for the given
   * context; this holds only when that context equals the one passed at construction.
   */
  boolean isValid(IParasoftServiceContext context) {
    return _context.equals(context);
  }


  /**
   * With a rule, the rule header is used as the metric name; without one, the metric id is used.
   * The validator then formats that name with the value and its bounds.
   */
  private static String createMessage(IMetricsResult metricsResult, IRuleDescription rule,
                                      IMetricThresholdValidator metricThresholdValidator) {
    final String sMetricName = (rule == null ? metricsResult.getMetricId() : rule.getHeader());
    return metricThresholdValidator.getThresholdMessage(sMetricName, metricsResult.getMetricValue());
  }


  /**
   * Returns the text of "<id>.Threshold" only when "<id>.ThresholdEnabled" parses as true,
   * case-insensitively. Otherwise it returns null even if a threshold is set, and it also returns
   * null when the switch is on but no threshold is set.
   */
  private static String getThreshold(String metricId, IResultsServiceContext context) {

    final ITestConfiguration testConfiguration = context.getTestConfiguration();
    final Properties configProperties = testConfiguration.getProperties();

    final String sThresholdEnabled = configProperties.getProperty(metricId + THRESHOLD_ENABELD_SUFFIX);
    if (!Boolean.parseBoolean(sThresholdEnabled)) {
      return null;
    }

    return configProperties.getProperty(metricId + THRESHOLD_SUFFIX);
  }

  /**
   * Caches, per metric id, the rules that apply to that metric. All access goes through the
   * synchronized getApplicableRules.
   */
  private static class RulesFinder {

    private IRulesService _rulesService;

    /**
     * Empty lists are cached too, so a metric with no rules is looked up only once.
     */
    private Map<String, List<IRuleDescription>> _rulesMap = new HashMap<String, List<IRuleDescription>>();


    private RulesFinder(IRulesService service) {
      _rulesService = service;
    }


    /**
     * Returns rules applicable to the given metric id: rules mapped to it or
     * cloned from it, and the original rule itself when no rule is mapped to it.
     * Results are cached per metric id.
     *
     * @param sMetricsOriginalId original id of metric
     * @return list of rule descriptions for given metric id, possibly empty
     */
    synchronized List<IRuleDescription> getApplicableRules(String sMetricsOriginalId) {

      List<IRuleDescription> applicableRules = _rulesMap.get(sMetricsOriginalId);

      if (applicableRules == null) {
        applicableRules = findRules(sMetricsOriginalId);
        _rulesMap.put(sMetricsOriginalId, applicableRules);
      }

      return applicableRules;
    }


    /**
     * Looks up the rule whose id equals the metric id. It then scans that rule's analyzer, or
     * every rule if no such rule exists, for mapped or cloned rules whose original has this id,
     * keeping them in the order the service returns them.
     */
    private List<IRuleDescription> findRules(String sOriginalRuleId) {
      final List<IRuleDescription> resultRules = new ArrayList<IRuleDescription>();

      final IRuleDescription originalRule = _rulesService.getRule(sOriginalRuleId);

      final List<IRuleDescription> rules = getRulesToSearch(originalRule);

      boolean bWasMapped = false;
      Iterator<IRuleDescription> iterator = rules.iterator();
      while (iterator.hasNext()) {
        IRuleDescription ruleDescription = iterator.next();

        if (isMapped(ruleDescription, sOriginalRuleId)) {
          resultRules.add(ruleDescription);
          bWasMapped = true;
        }
        else if (isClone(ruleDescription, sOriginalRuleId)) {
          resultRules.add(ruleDescription);
        }
      }

      // original not mapped to metric id, rule is metric on itself, add original
      if (!bWasMapped && originalRule != null) {
        resultRules.add(originalRule);
      }
      return resultRules;
    }


    private List<IRuleDescription> getRulesToSearch(IRuleDescription originalRule) {
      List<IRuleDescription> rules = null;
      if (originalRule != null) {
        rules = _rulesService.getRules(originalRule.getAnalyzerId());
      }
      else {
        rules = _rulesService.getRules();
      }
      return rules;
    }


    /**
     * True only for a mapped description whose original rule has exactly this id.
     */
    private static boolean isMapped(IRuleDescription ruleDescription, String ruleId) {
      if (ruleDescription instanceof IMappedRuleDescription) {
        return ruleId.equals(((IMappedRuleDescription)ruleDescription).getOriginal().getRuleId());
      }

      return false;
    }


    /**
     * True only for a cloned description whose original rule has exactly this id.
     */
    private static boolean isClone(IRuleDescription ruleDescription, String ruleId) {
      if (ruleDescription instanceof IClonedRuleDescription) {
        return ruleId.equals(((IClonedRuleDescription)ruleDescription).getOriginal().getRuleId());
      }

      return false;
    }
  }
}
