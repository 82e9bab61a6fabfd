/*
 * Caps how many violations of each rule pass through a result stream. attachProcessor wraps the
 * incoming results in RuleLimitIterator, which counts each rule violation under a per-rule key in
 * the service context's local data and drops those past the configured limit, and that iterator is
 * in turn wrapped by a progress manager. The per-rule counters and the set of limited rule IDs are
 * kept in the context, so the iterator's end-of-stream report and the count formatter's progress
 * message read the same numbers. Whether a limit applies, and its value, come from the test
 * configuration's properties.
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

import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class RuleLimitProcessor implements IResultPostProcessorService, IDiagnosableService {

  /**
   * Attribute stamped on each rule violation once it is judged, holding ACCEPTED or REJECTED, so a
   * violation seen again keeps its first verdict and is not counted twice.
   */
  private static final String RULE_LIMIT_PROCESSOR_ATTR     = "RULE_LIMIT_PROCESSOR";
  /**
   * Prefix of the context key holding each rule's running count; createPropertyKey appends the
   * rule ID.
   */
  private static final String RULE_LIMIT_PREFIX   = "RULE_CURRENT_COUNT_";
  private static final String RULE_LIMIT_ACCEPTED = "ACCEPTED";
  private static final String RULE_LIMIT_REJECTED = "REJECTED";
  /**
   * Context key of the Set of rule IDs whose count went past the limit; process() creates it on
   * the first rejection.
   */
  private static final String RULES_LIMITED_KEY = "rules.limited.key";
  
  /**
   * Filters the input: when no limit applies every call passes straight through, otherwise
   * hasNext() reads ahead until process() accepts a result and buffers it in _next for next() to
   * hand out.
   */
  private class RuleLimitIterator implements Iterator<IResult> {

    /**
     * Stays -1 when the limit is disabled, which switches hasNext() and next() into pass-through
     * mode.
     */
    private int _limit = -1;
    private final Iterator<IResult> _input;
    private IResult _next = null;
    private final IConsole _console;
    private final IResultsServiceContext _context;
    
    RuleLimitIterator( Iterator<IResult> input, 
                       IResultsServiceContext context )
    {
      _console = ConsoleServiceUtil.getConsoleSafe( context );
      _input = input;
      _context = context;
      boolean bLimitEnabled = isRuleLimitEnabled(context);
      if( bLimitEnabled ) {
        _limit = getRuleLimit( context );
      }
      // The console message is written once per iterator, and only when a limit is in force.
      if( _limit > -1 ){
        String sMessage = NLS.getFormatted( Messages.APPLYING_LIMIT, _limit );
        _console.writeln( sMessage, MessageSeverity.LOW );
      }
    }

    @Override
    public synchronized boolean hasNext() {
      if( _limit == -1 ){
        return _input.hasNext();
      }
      // Repeated hasNext() calls without next() return the buffered result instead of consuming
      // more input.
      if( _next != null ){
        return true;
      }
      if( !_input.hasNext() ){
        return false;
      }
      // Rejected results are skipped here and never returned; the loop stops at the first accepted
      // one.
      while( _input.hasNext() && _next == null ){
        IResult next = _input.next();
        if( process(next) ){
          _next = next;
          return true;
        }
      }
      // Reached only when this call used up the remaining input without finding an accepted
      // result.
      outputStatus();
      return false;
    }

    /**
     * Prints, for each limited rule, how many of its violations were dropped: the final count
     * minus the limit, so a count of 1003 with limit 1000 reports 3.
     */
    private void outputStatus() {
      @SuppressWarnings("unchecked") Set<String> rulesLimited = (Set<String>) ServiceContextLocalData.getContextData( _context, RULES_LIMITED_KEY );
      if( rulesLimited == null ){
        return;
      }
      for( String sRuleId : rulesLimited ){
        String sPropertyKey = createPropertyKey( sRuleId );
        int rulesCount = ServiceContextLocalData.getIntContextData( _context, sPropertyKey );
        String sMessage = NLS.getFormatted( Messages.LIMIT_REACHED, sRuleId, rulesCount - _limit );
        _console.writeln(sMessage);
      }
    }

    /**
     * In limited mode this returns only what hasNext() buffered, or null if nothing was, so
     * callers must call hasNext() first; clearing _next lets the following hasNext() fetch a new
     * result.
     */
    @Override
    public synchronized IResult next() {
      if( _limit == -1 ){
        return _input.next();
      }
      IResult result = _next;
      _next = null;
      return result;
    }

    /**
     * Returns true to keep a result. Non-rule results pass. A violation already stamped keeps its
     * stamped verdict; otherwise its rule's counter is incremented and it is accepted while the
     * new count is at most the limit. With limit 1000, the 1000th violation of a rule is accepted
     * and the 1001st is rejected.
     */
    public synchronized boolean process(IResult result) {
      PerformanceMeter meter = getMeter();
      // The same meter feeds the progress stats built in attachProcessor, and the finally block
      // stops it on every return path.
      meter.start();
      try {
        if( !(result instanceof IRuleViolation) ){
          return true;
        }
        IRuleViolation violation = (IRuleViolation)result;
        String sValue = violation.getAttribute( RULE_LIMIT_PROCESSOR_ATTR );
        if( sValue != null ){
          return RULE_LIMIT_ACCEPTED.equals( sValue );
        }
        String sRuleId = violation.getRuleId();
        String sPropertyKey = createPropertyKey( sRuleId );
        // The count is kept in the context rather than in the iterator, which is what lets
        // outputStatus and the count formatter read it later.
        int rulesCount = ServiceContextLocalData.incrementIntData(_context, sPropertyKey);
        if( rulesCount > _limit ) { 
          // Created on the first rejection and stored in the context so later rejections,
          // outputStatus and the count formatter all see it; as a set it holds each rule ID once
          // however many of its violations are rejected.
          @SuppressWarnings("unchecked") Set<String> rulesLimited = (Set<String>) ServiceContextLocalData.getContextData( _context, RULES_LIMITED_KEY );
          if( rulesLimited == null ){
            rulesLimited = new HashSet<String>();
            ServiceContextLocalData.addContextData( _context, RULES_LIMITED_KEY, rulesLimited );
          }
          rulesLimited.add( sRuleId );
          violation.addAttribute( RULE_LIMIT_PROCESSOR_ATTR, RULE_LIMIT_REJECTED );
          return false;
        }
        violation.addAttribute( RULE_LIMIT_PROCESSOR_ATTR, RULE_LIMIT_ACCEPTED );
      }
      finally {
        meter.stop();
      }
      return true;
    }

    @Override
    public void remove() {
      // no support
    }
    
  }
  
  /**
   * Records this service for diagnostics, builds a progress manager whose stats come from the
   * meter process() uses, and returns the limiting iterator wrapped by the manager's exitIterator
   * and then by IteratorUtil.singletonIterable.
   */
  public Iterable<IResult> attachProcessor( Iterable<IResult> input, IResultsServiceContext context, IProgressMonitor monitor ) {
    ServiceDiagnosticCollector.collect( this, context );

    // A null monitor is replaced through ProgressMonitorUtil.nonNull before the progress manager
    // receives it.
    monitor = ProgressMonitorUtil.nonNull( monitor );
    AbstractProgressStats stats = new PerformanceMeterProgressStats( getMeter() );
      
    ResultPostProcessorProgressManager progressManager = new ResultPostProcessorProgressManager( getName(), 
                                                                                                 stats, 
                                                                                                 monitor, 
                                                                                                 getCountFormatter(context), 
                                                                                                 getProgressHints() );

    final RuleLimitIterator mainIterator = new RuleLimitIterator( input.iterator(), context );
    final Iterator<IResult> exitIterator = progressManager.exitIterator( mainIterator );
    return IteratorUtil.singletonIterable( exitIterator );
  }

  /**
   * Creates the count formatter.
   * @return count formatter
   */
  protected ResultsProgressCountFormatter getCountFormatter( IParasoftServiceContext context ){
    // The limit is read once here, as -1 when disabled, while the counters are read afresh each
    // time a message is built.
    final int limit = isRuleLimitEnabled( (IResultsServiceContext)context ) ? getRuleLimit( (IResultsServiceContext)context ) : -1;
    return new PostProcessorCountFormatter(){
      @Override
      protected String getMessage(String baseTickInfo, int violations ) {
        @SuppressWarnings("unchecked") Set<String> rulesLimited = (Set<String>) ServiceContextLocalData.getContextData( context, RULES_LIMITED_KEY );
        int total = 0;
        // No limited set yet means nothing was rejected, so the total stays 0.
        if( rulesLimited != null ) {
          for( String sRuleId : rulesLimited ){
            String sPropertyKey = createPropertyKey( sRuleId );
            total += ServiceContextLocalData.getIntContextData( context, sPropertyKey ) - limit;
          }
        }
        return NLS.getFormatted( Messages.ANALYZED_REMOVED_PATTERN, total, violations + total );
      }
    };
  }
  
  /* (non-Javadoc)
   * @see com.ellelia.xtest.results.api.IResultPostProcessorService#adapt(com.ellelia.xtest.results.api.IAttributedResult)
   */
  public IRuleAttributes adapt( IAttributedResult result ) {
    // Returns null: this processor contributes no rule attributes.
    return null;
  }

  /**
   * Shows progress at normal severity with ticks in intervals.
   */
  protected ProgressDisplayHints getProgressHints() {
    final ProgressDisplayHints hints = ProgressDisplayHints.severity( MessageSeverity.NORMAL );
    hints.bShowTicksInIntervals = true;
    hints.intervalTimeBase = 20;
    return hints;
  }
  
  public String getName() {
    return Messages.RULE_LIMIT_PROCESOR_NAME;
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.services.api.diagnostics.IDiagnosableService#getDiagnosticInfo(com.ellelia.xtest.services.api.IParasoftServiceContext, com.ellelia.xtest.services.api.diagnostics.IDiagnosableService.VerbosityLevel)
   */
  public String getDiagnosticInfo( IParasoftServiceContext context, VerbosityLevel level ) {
    StringBuilder sb = new StringBuilder();
    if( context instanceof IResultsServiceContext){
      boolean bEnabled = RuleLimitProcessor.isRuleLimitEnabled( (IResultsServiceContext)context );
      sb.append( "Enabled: " ).append( bEnabled );
      sb.append( IStringConstants.LINE_SEPARATOR );
      if( bEnabled ){
        sb.append( "Limit: " ).append( RuleLimitProcessor.getRuleLimit( (IResultsServiceContext)context ) );
      }
    }
    return sb.toString();
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.services.api.diagnostics.IDiagnosableService#getServiceSettings(com.ellelia.xtest.services.api.IParasoftServiceContext)
   */
  public java.util.Properties getServiceSettings( IParasoftServiceContext context ) {
    return null;
  }

  /**
   * Returns false without a test configuration. Otherwise rule.violations.limit.enabled wins,
   * falling back to the cap_errors_per_rule property; if neither is set the limit is on, and a set
   * value enables it only when Boolean.parseBoolean reads true.
   */
  private static boolean isRuleLimitEnabled( IResultsServiceContext context ) {
    final ITestConfiguration testConfiguration = context.getTestConfiguration();
    
    if( testConfiguration == null ) {
      return false;
    }
    
    final Properties config = testConfiguration.getProperties();
    String sLimitEnabled = config.getProperty( "rule.violations.limit.enabled" );
    if( sLimitEnabled == null ) {
      sLimitEnabled = config.getProperty( "com.ellelia.xtest.standards.api.cap_errors_per_rule" );
    }
    if( sLimitEnabled != null ) {
      return Boolean.parseBoolean( sLimitEnabled );
    }
    return true;
  }

  /**
   * Each call site in this class first checks isRuleLimitEnabled, which guarantees a non-null test
   * configuration here. rule.violations.limit is preferred over the max_errors_per_rule property,
   * and the string is parsed by UInteger.parseInt with 1000 as its second argument.
   */
  private static int getRuleLimit( IResultsServiceContext context ) {
    final Properties config = context.getTestConfiguration().getProperties();
    String sLimit = config.getProperty( "rule.violations.limit" );
    if( sLimit == null ) {
      sLimit = config.getProperty( "com.ellelia.xtest.standards.api.max_errors_per_rule" );
    }
    return UInteger.parseInt( sLimit, 1000 );
  }

  /**
   * Requested with the same class and name wherever it is used, both for the stats in
   * attachProcessor and for timing in process().
   */
  private PerformanceMeter getMeter() {
    return ResultsProfiler.getMeter( getClass(), "RuleLimitProcessor.process" );
  }

  /**
   * The same key is used to increment in process() and to read in outputStatus and the count
   * formatter.
   */
  private static String createPropertyKey(String sRuleId) {
    return new StringBuilder().append(RULE_LIMIT_PREFIX).append(sRuleId).toString();
  }
}
