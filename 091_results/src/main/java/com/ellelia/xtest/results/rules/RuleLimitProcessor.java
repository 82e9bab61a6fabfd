/*
 * Caps how many violations of each rule pass through a stream of results. attachProcessor wraps
 * the input iterator in a RuleLimitIterator, then in the progress manager's exit iterator, and
 * returns that as an iterable. The iterator reads the enable flag and the limit from the test
 * configuration properties. It counts each rule's violations in data kept on the context, keyed by
 * rule id, and tags each violation ACCEPTED or REJECTED. It also keeps a set of the rule ids that
 * went over the limit. When the input runs out, it writes one console message per limited rule and
 * reports them together as a setup problem. The count formatter reads the same context data to
 * show how many violations were removed.
 */
package com.ellelia.xtest.results.rules;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;
import com.ellelia.xtest.common.api.progress.ProgressMonitorUtil;
import com.ellelia.xtest.common.controller.progress.PostProcessorCountFormatter;
import com.ellelia.xtest.common.controller.progress.ResultPostProcessorProgressManager;
import com.ellelia.xtest.common.controller.progress.ResultsProgressCountFormatter;
import com.ellelia.xtest.common.iterators.IteratorUtil;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.progress.AbstractProgressStats;
import com.ellelia.xtest.common.progress.PerformanceMeterProgressStats;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultPostProcessorService;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.attributes.IRuleAttributes;
import com.ellelia.xtest.results.internal.ResultsProfiler;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;
import com.ellelia.xtest.services.api.diagnostics.ServiceDiagnosticCollector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class RuleLimitProcessor implements IResultPostProcessorService, IDiagnosableService {

  /**
   * Filtering iterator. When limiting is on, it reads ahead to the next accepted result and
   * buffers it, so a caller must get true from hasNext before each call to next.
   */
  private class RuleLimitIterator implements Iterator<IResult> {

    RuleLimitIterator( Iterator<IResult> input, IResultsServiceContext context ) {
      _console = ConsoleServiceUtil.getConsoleSafe(context);
      _input = input;
      _context = context;

      // _limit stays -1 when limiting is disabled, and -1 makes hasNext and next delegate straight
      // to the input with no counting.
      boolean bLimitEnabled = isRuleLimitEnabled(context);
      if (bLimitEnabled) {
        _limit = getRuleLimit(context);
      }
      if (_limit > -1) {
        String sMessage = NLS.getFormatted(Messages.APPLYING_LIMIT, _limit);
        _console.writeln(sMessage, MessageSeverity.LOW);
      }
    }

    @Override
    public synchronized boolean hasNext() {
      if (_limit == -1) {
        return _input.hasNext();
      }
      // A result already buffered by an earlier hasNext is still pending, so no more input is
      // consumed until next hands it out.
      if (_next != null) {
        return true;
      }
      // Reaching the end of the input is the point where the per-rule limit summary is written and
      // reported.
      if (!_input.hasNext()) {
        outputStatus();
        return false;
      }
      while (_input.hasNext() && _next == null) {
        IResult next = _input.next();
        // Rejected violations are skipped here and never returned. The loop keeps pulling until
        // one result is accepted or the input ends.
        if (process(next)) {
          _next = next;
          return true;
        }
      }

      outputStatus();
      return false;
    }

    /**
     * Writes nothing when the limited-rules set was never created, which means no rule went over
     * the limit. Otherwise it builds one message per limited rule with the rule id, the limit and
     * the total count seen, including rejected violations. For example, with a limit of 1000 and
     * 1250 violations of one rule, the message reports 1250.
     */
    private void outputStatus() {
      Set<String> rulesLimited =
        (Set<String>)ServiceContextLocalData.getContextData(_context, RULES_LIMITED_KEY);

      if (rulesLimited == null) {
        return;
      }

      ArrayList<String> messagesList = new ArrayList<>(rulesLimited.size());
      for (String sRuleId : rulesLimited) {
        String sPropertyKey = createPropertyKey(sRuleId);
        int rulesCount = ServiceContextLocalData.getIntContextData(_context, sPropertyKey);
        String sMessage = NLS.getFormatted(Messages.LIMIT_REACHED, sRuleId, _limit, rulesCount);
        messagesList.add(sMessage);
        _console.writeln(sMessage);
      }
      // All messages go into a single setup problem, so the report lists every limited rule
      // together.
      _context.reportSetupResult(new RuleLimitSetupProblem(messagesList));
    }

    @Override
    public synchronized IResult next() {
      // In limited mode the result comes only from the buffer that hasNext filled. If hasNext did
      // not return true first, this returns null.
      if (_limit == -1) {
        return _input.next();
      }
      IResult result = _next;
      _next = null;
      return result;
    }

    @Override
    public void remove() {
      // nothing
    }

    /**
     * Returns true when the result should be kept. Results that are not rule violations are always
     * kept.
     */
    public synchronized boolean process( IResult result ) {
      PerformanceMeter meter = getMeter();
      meter.start();
      try {
        if (!(result instanceof IRuleViolation)) {
          return true;
        }
        IRuleViolation violation = (IRuleViolation)result;
        String sValue = violation.getAttribute(RULE_LIMIT_PROCESSOR_ATTR);
        // A violation that already carries the attribute keeps its earlier decision and is not
        // counted again.
        if (sValue != null) {
          return RULE_LIMIT_ACCEPTED.equals(sValue);
        }

        final String sRuleId = violation.getRuleId();
        final String sPropertyKey = createPropertyKey(sRuleId);

        // The per-rule count lives in the context data, so the tally is shared through the context
        // rather than held by this iterator. Violations are kept while the returned count is at
        // most _limit: with a limit of 3, the first three are accepted and the fourth is rejected.
        int rulesCount = ServiceContextLocalData.incrementIntData(_context, sPropertyKey);
        if (rulesCount > _limit) {
          Set<String> rulesLimited =
            (Set<String>)ServiceContextLocalData.getContextData(_context, RULES_LIMITED_KEY);
          // The set is created on first use and stored in the context, where outputStatus and the
          // count formatter find it.
          if (rulesLimited == null) {
            rulesLimited = new HashSet<String>();
            ServiceContextLocalData.addContextData(_context, RULES_LIMITED_KEY, rulesLimited);
          }
          rulesLimited.add(sRuleId);

          violation.addAttribute(RULE_LIMIT_PROCESSOR_ATTR, RULE_LIMIT_REJECTED);
          return false;
        }
        violation.addAttribute(RULE_LIMIT_PROCESSOR_ATTR, RULE_LIMIT_ACCEPTED);
      }
      finally {
        // The meter is stopped in finally, so the early returns above are timed as well.
        meter.stop();
      }
      return true;

    }

    /**
     * -1 means no limit.
     */
    private int _limit = -1;
    private final Iterator<IResult> _input;
    /**
     * An accepted result that hasNext has read ahead and next has not yet returned.
     */
    private IResult _next = null;
    private final IConsole _console;
    private final IResultsServiceContext _context;
  }

  public Iterable<IResult> attachProcessor(
    Iterable<IResult> input,
    IResultsServiceContext context,
    IProgressMonitor monitor )
  {
    ServiceDiagnosticCollector.collect(this, context);
    // A null monitor is accepted and replaced with a non-null one.
    monitor = ProgressMonitorUtil.nonNull(monitor);
    // The progress stats use the same meter that process starts and stops, so progress reflects
    // the time spent filtering.
    AbstractProgressStats stats = new PerformanceMeterProgressStats(getMeter());
    ResultPostProcessorProgressManager progressManager =
      new ResultPostProcessorProgressManager(
        getName(),
        stats,
        monitor,
        getCountFormatter(context),
        getProgressHints());

    RuleLimitIterator handler = new RuleLimitIterator(input.iterator(), context);
    Iterator<IResult> exitIterator = progressManager.exitIterator(handler);
    return IteratorUtil.singletonIterable(exitIterator);
  }

  protected ResultsProgressCountFormatter getCountFormatter( IParasoftServiceContext context ) {
    // The limit is read only when limiting is enabled, which needs a non-null test configuration.
    final int limit = isRuleLimitEnabled((IResultsServiceContext)context) ? getRuleLimit((IResultsServiceContext)context) : -1;

    return new PostProcessorCountFormatter() {
      @Override
      protected String getMessage( String baseTickInfo, int violations ) {
        Set<String> rulesLimited =
          (Set<String>)ServiceContextLocalData.getContextData(context, RULES_LIMITED_KEY);

        int total = 0;
        if (rulesLimited != null) {
          for (String sRuleId : rulesLimited) {
            String sPropertyKey = createPropertyKey(sRuleId);
            // Subtracting the limit from each limited rule's count gives the number removed for
            // that rule. For example, with a limit of 1000 and counts of 1250 and 1010, total is
            // 260. The message then shows 260 removed and violations + 260 analyzed.
            total += ServiceContextLocalData.getIntContextData(context, sPropertyKey) - limit;
          }
        }
        return NLS.getFormatted(Messages.ANALYZED_REMOVED_PATTERN, total, violations + total);
      }
    };
  }

  /**
   * Contributes no rule attributes to results.
   */
  public IRuleAttributes adapt( IAttributedResult result ) {
    return null;
  }

  protected ProgressDisplayHints getProgressHints() {
    ProgressDisplayHints hints = ProgressDisplayHints.severity(MessageSeverity.NORMAL);
    hints.bShowTicksInIntervals = true;
    hints.intervalTimeBase = 20;
    return hints;
  }

  public String getName() {
    return Messages.RULE_LIMIT_PROCESOR_NAME;
  }

  /**
   * Returns an empty string for contexts that are not results contexts. The limit line is added
   * only when limiting is enabled.
   */
  public String getDiagnosticInfo(IParasoftServiceContext context, VerbosityLevel level ) {
    StringBuilder sb = new StringBuilder();
    if (context instanceof IResultsServiceContext) {
      boolean bEnabled = isRuleLimitEnabled((IResultsServiceContext)context);
      sb.append("Enabled: ").append(bEnabled);
      sb.append(IStringConstants.LINE_SEPARATOR);
      if (bEnabled) {
        sb.append("Limit: ").append(getRuleLimit((IResultsServiceContext)context));
      }
    }
    return sb.toString();
  }

  public Properties getServiceSettings( IParasoftServiceContext context ) {
    return null;
  }

  /**
   * A null test configuration disables limiting. The first key is checked, then the second. If
   * neither key is set, limiting is enabled by default. Any value that Boolean.parseBoolean does
   * not read as true disables it.
   */
  private static boolean isRuleLimitEnabled( IResultsServiceContext context ) {
    ITestConfiguration testConfiguration = context.getTestConfiguration();
    if (testConfiguration == null) {
      return false;
    }
    Properties config = testConfiguration.getProperties();
    String sLimitEnabled = config.getProperty("rule.violations.limit.enabled"); //$NON-NLS-1$
    if (sLimitEnabled == null) {
      sLimitEnabled = config.getProperty("com.ellelia.xtest.standards.api.cap_errors_per_rule"); //$NON-NLS-1$
    }

    if (sLimitEnabled != null) {
      return Boolean.parseBoolean(sLimitEnabled);
    }
    return true;
  }

  /**
   * This reads the configuration without a null check, so callers first confirm, through
   * isRuleLimitEnabled, that a configuration exists. It uses the same two-key fallback, and passes
   * 1000 to UInteger.parseInt as the fallback value.
   */
  private static int getRuleLimit( IResultsServiceContext context ) {
    Properties config = context.getTestConfiguration().getProperties();
    String sLimit = config.getProperty("rule.violations.limit"); //$NON-NLS-1$
    if (sLimit == null) {
      sLimit = config.getProperty("com.ellelia.xtest.standards.api.max_errors_per_rule"); //$NON-NLS-1$
    }
    return UInteger.parseInt(sLimit, 1000);
  }

  private PerformanceMeter getMeter() {
    return ResultsProfiler.getMeter(getClass(), "RuleLimitProcessor.process");
  }

  /**
   * Builds the context data key that holds one rule's running count.
   */
  private static String createPropertyKey( String sRuleId ) {
    return new StringBuilder(RULE_LIMIT_PREFIX).append(sRuleId).toString();
  }

  /**
   * Name of the violation attribute that records the accept or reject decision.
   */
  private static final String RULE_LIMIT_PROCESSOR_ATTR = "RULE_LIMIT_PROCESSOR"; //$NON-NLS-1$
  private static final String RULE_LIMIT_PREFIX = "RULE_CURRENT_COUNT_"; //$NON-NLS-1$
  private static final String RULE_LIMIT_ACCEPTED = "ACCEPTED"; //$NON-NLS-1$
  private static final String RULE_LIMIT_REJECTED = "REJECTED"; //$NON-NLS-1$
  /**
   * Context data key for the set of rule ids that went over the limit.
   */
  private static final String RULES_LIMITED_KEY = "rules.limited.key"; //$NON-NLS-1$
}
