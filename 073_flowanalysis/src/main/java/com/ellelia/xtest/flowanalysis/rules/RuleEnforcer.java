package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.text.StringUtil;
import com.ellelia.xtest.flowanalysis.analyser.DummyValidator;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderFactory;
import com.ellelia.xtest.flowanalysis.analyser.ITimeValidator;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironment;
import com.ellelia.xtest.flowanalysis.analyser.TimeValidator;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.id.IdCalculator;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FALoggingOptions;
import com.ellelia.xtest.flowanalysis.ruleengine.IRuleListener;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolationReporter;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base class for all rule enforcers.
 */
public abstract class RuleEnforcer implements IRuleEnforcer, IViolationReporter {

  /** Listener for found violations */
  private IRuleListener _listener = null;

  /** Violation validator */
  private IViolationValidator _violationValidator = null;

  /** Performance meter */
  private PerformanceMeter _overallMeter = null;

  /** Performance meter for violation search */
  private PerformanceMeter _violationSearchMeter = null;

  /** Current path building environment */
  private PathBuildingEnvironment _pathBuildingEnvironment = null;

  /** Current rule checking context */
  private RuleCheckingContext _context = null;

  /** Time validation */
  private ITimeValidator _timeValidator = null;

  /**
   * Violations reported for the current suspicious point; cleared when a new point is found and
   * after validation, so it never spans two points.
   */
  protected final ArrayList<Violation> _foundViolations = new ArrayList<Violation>();

  /** Rule parameters */
  private ParameterizableMap _parameters = null;

  /** Rule descriptor */
  private IRuleDescriptor _descriptor = null;

  /**
   * Cached on first call to reportUnvalidatedViolations(); null means not yet computed.
   */
  private Boolean _reportUnvalidatedViolations;

  /** Name of the parameter controlling reporting of unvalidated violations */
  public static final String PARAM_REPORT_UNVALIDATED_VIOLATIONS = "reportUnvalidatedViolations";

  /**
   * Creates a new rule enforcer using given parameters.
   * @param parameters Parameters used for configuring enforcer.
   */
  protected RuleEnforcer(ParameterizableMap parameters) {
    // Parameters are copied into a map owned by this enforcer, so later changes to the caller's
    // map do not affect it.
    _parameters = new ParameterizableMap();
    _parameters.copyFrom(parameters);
  }

  protected RuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor) {
    this(parameters);
    _descriptor = descriptor;
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer#getDescriptor()
   */
  public IRuleDescriptor getDescriptor() {
    return _descriptor;
  }

  /**
   * By default any method can be suspicious point.<br>
   * Override for speeding up rule.
   * @see com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer#canContainSuspiciousPoint(com.ellelia.xtest.language.api.IModelMethod)
   */
  public boolean canContainSuspiciousPoint(IModelMethod method) {
    return true;
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer#canBeSuspiciousPoint(com.ellelia.xtest.flowanalysis.cfg.element.IPathElement)
   */
  public boolean canBeSuspiciousPoint(IPathElement pathElement) {
    try {
      return canBeSuspiciousPointImpl(pathElement);
    }
    catch (Exception e) {
      Logger.INSTANCE.error("Exception in canBeSuspiciousPoint()", e);
      return false;
    }
  }

  /**
   * Returns true if the rule enforcer wants to be notified of this suspicious point.
   */
  protected abstract boolean canBeSuspiciousPointImpl(IPathElement pathElement);

  /**
   * @see com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer#allowOverridingMethodsForSuspiciousPoint()
   */
  public boolean allowOverridingMethodsForSuspiciousPoint() {
    return false;
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer#getRuleParameters()
   */
  public final ParameterizableMap getRuleParameters() {
    return _parameters;
  }

  /**
   * Returns the configured parameter only when the descriptor uses violation validation; otherwise
   * always true. The result is computed once and cached.
   */
  public final boolean reportUnvalidatedViolations() {
    if (_reportUnvalidatedViolations == null) {
      if (getDescriptor().usesViolationValidation()) {
        // May store null if the parameter is absent, in which case unboxing in the return throws
        // and the lookup is retried on the next call.
        _reportUnvalidatedViolations = _parameters.getBooleanValue(PARAM_REPORT_UNVALIDATED_VIOLATIONS);
      }
      else {
        _reportUnvalidatedViolations = Boolean.valueOf(true);
      }
    }
    return _reportUnvalidatedViolations;
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer#setListener(com.ellelia.xtest.flowanalysis.ruleengine.IRuleListener)
   */
  public final void setListener(IRuleListener listener) {
    _listener = listener;

    // Sub enforcers share this enforcer's listener, so violations they find reach the same
    // receiver.
    Iterator subEnforcers = getDescriptor().getSubEnforcers(this).iterator();
    while (subEnforcers.hasNext()) {
      ((IRuleEnforcer) subEnforcers.next()).setListener(listener);
    }
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer#getListener()
   */
  public final IRuleListener getListener() {
    return _listener;
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer#initialize(com.ellelia.xtest.flowanalysis.rules.RuleCheckingContext,
   *      com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironment,
   *      com.ellelia.xtest.flowanalysis.analyser.IPathBuilderFactory,
   *      com.ellelia.xtest.flowanalysis.analyser.IPathBuilderFactory, IRuleRunnerFactory)
   */
  public void initialize(RuleCheckingContext context,
                         PathBuildingEnvironment pathBuildingEnvironment,
                         IPathBuilderFactory forwardPathBuilderFactory,
                         IPathBuilderFactory backwardPathBuilderFactory,
                         IRuleRunnerFactory ruleRunnerFactory) {
    _context = context;
    _pathBuildingEnvironment = pathBuildingEnvironment;
    final int timeoutTime = context.getHotSpotTimeoutTimeValue();
    final int timeoutTicks = context.getHotSpotTimeoutTicksValue();
    // -1 for both limits means no timeout, so a validator that never expires is used instead of a
    // real one.
    if (timeoutTime == -1 && timeoutTicks == -1) {
      _timeValidator = DummyValidator.INSTANCE;
    }
    else {
      _timeValidator = new TimeValidator(timeoutTime,
                                         timeoutTicks);
    }
    // Meters are looked up per enforcer here, so enforce() must not be called before initialize().
    _overallMeter = URuleEnforcer.getRuleMeter(this);
    _violationSearchMeter = URuleEnforcer.getViolationSearchMeter(this);
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer#getContext()
   */
  public final RuleCheckingContext getContext() {
    return _context;
  }

  public final PathBuildingEnvironment getPathBuildingEnvironment() {
    return _pathBuildingEnvironment;
  }

  /**
   * Get error message.
   * @param violation Violation for which new error message constructed.
   * @param pointTrackedVariables Message for point tracked variables that will be inserted in place
   *          of {0} in error message.
   * @return Full error message.
   */
  public String getErrorMessage(IViolation violation, String pointTrackedVariables) {
    if (!shouldInsertPointTrackedVariablesToErrorMessage()) {
      return violation.getErrorMessagePattern();
    }

    // Slots map to {0} tracked variables, {1} cause message, {2} violation point message; slots
    // left null mark the message as BADMSG if the pattern references them.
    final String[] messageParams = new String[] { pointTrackedVariables, null, null };

    // Assumes the flow path state is a SimulationBasedRuleEnforcer.RuleState; any other state type
    // throws ClassCastException.
    final SimulationBasedRuleEnforcer.RuleState state = (SimulationBasedRuleEnforcer.RuleState) violation.getPath().getFlowPath().getState();
    if (state != null) {
      String message = state.getCauseMessage();
      if (message == null) {
        message = getDefaultCauseMessage();
      }
      messageParams[1] = message;

      message = state.getViolationPointMessage();
      if (message == null) {
        message = getDefaultViolationPointMessage();
      }
      messageParams[2] = message;
    }
    return getErrorMessage(violation, messageParams);
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer#getDefaultCauseMessage()
   */
  public String getDefaultCauseMessage() {
    return null;
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer#getDefaultViolationPointMessage()
   */
  public String getDefaultViolationPointMessage() {
    return null;
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer#getMethodInfoProvider()
   */
  public IMethodInfoProvider getMethodInfoProvider() {
    return getDescriptor().getMethodInfoProvider();
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer#enforce(com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement,
   *      com.ellelia.xtest.common.api.progress.IProgressMonitor)
   */
  public final void enforce(IControlFlowElement controlFlowRoot,
                            IProgressMonitor progressMonitor) {
    _overallMeter.start();
    _TOTAL_ENFORCING.start();
    // Violation search gets the share of the hot spot timeout not reserved for validation, e.g. a
    // validation part of 30 leaves 70 for search.
    _timeValidator.startViolationSearchPhase(getDescriptor(),
                                             controlFlowRoot,
                                             100 - _context.getHotSpotTimeoutValidationPart());
    try {
      // Any Throwable from the rule is logged and swallowed, so one failing rule does not stop
      // analysis of others.
      enforce0(controlFlowRoot,
               progressMonitor);
    }
    catch (Throwable thr) {
      Logger.INSTANCE.warn("Rule " + getDescriptor().getRuleDescription().getRuleId()
          + " enforce unexpected error", thr);
    }
    finally {
      try {
        // Finalization runs even when enforce0 failed; its own errors are logged separately so the
        // meters below are always stopped.
        finalizeEnforce();
      }
      catch (Throwable thr) {
        Logger.INSTANCE.warn("Rule " + getDescriptor().getRuleDescription().getRuleId()
            + " finalizing enforce unexpected error", thr);
      }
      finally {
        _overallMeter.stop();
        _TOTAL_ENFORCING.stop();
      }
    }
  }

  /**
   * Executes actual checking should be implemented in subclasses.
   * @param controlFlowRoot Control flow root element.
   * @param progressMonitor Progress monitor.
   */
  protected abstract void enforce0(IControlFlowElement controlFlowRoot,
                                   IProgressMonitor progressMonitor);

  /**
   * Notifies results producer that enforce finalization phase started - finalizing parts of the
   * analysis that need to process all elements from codebase in one. Rule enforcer can override
   * this method to execute any final actions. By default the call is passed to sub enforcers.
   */
  public void finalizeEnforce() {
    Iterator subEnforcers = getDescriptor().getSubEnforcers(this).iterator();
    while (subEnforcers.hasNext()) {
      IRuleEnforcer subEnforcer = (IRuleEnforcer) subEnforcers.next();
      if (subEnforcer instanceof RuleEnforcer) {
        ((RuleEnforcer) subEnforcer).finalizeEnforce();
      }
    }
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.ruleengine.IViolationReporter#reportViolation(com.ellelia.xtest.flowanalysis.ruleengine.IViolation)
   */
  public final void reportViolation(IViolation reportedViolation) {
    // Violations are only buffered here; they are validated and cleared when analysis of the
    // suspicious point finishes.
    _foundViolations.add((Violation) reportedViolation);
  }

  /**
   * Notifies listener about found violation.<br>
   * Note: exception thrown by listener is only logged here as we don't want to be fully stopped by
   * such issues.
   * @param violation Found violation to report.
   * @return false if the listener threw an exception
   */
  public final boolean notifyViolationFound(IViolation violation) {
    try {
      notifyViolationFoundUnsafe(violation);
      return true;
    }
    catch (RuntimeException exception) {
      if (FALoggingOptions.INSTANCE.isDebugVerboseLogging()) {
        Logger.INSTANCE.warn(UFormat.format("Error in notifyViolationFound(..) for violation: {0}",
                                            new Object[] { violation }),
                             exception);
      }
      else {
        Logger.INSTANCE.warn("Error in notifyViolationFound(..)",
                             exception);
      }
      return false;
    }
  }

  /**
   * Unlike notifyViolationFound, exceptions from the listener propagate; a null listener throws
   * NullPointerException.
   */
  public final void notifyViolationFoundUnsafe(IViolation violation) {
    _TOTAL_NOTIFY.start();
    try {
      _listener.violationFound(violation);
    }
    finally {
      _TOTAL_NOTIFY.stop();
    }
  }

  /**
   * The subclass hook runs first, then stale violations from a previous point are dropped, then
   * sub enforcers are notified with the same hot spot.
   */
  public void notifySuspiciousPointFound(IControlFlowElement hotSpot,
                                         FlowPath path) {
    notifySuspiciousPointFound0(hotSpot,
                                path);
    if (_listener != null) {
      _listener.hotSpotFound(this, hotSpot, path);
    }

    // remove possible not valid previous violations
    _foundViolations.clear();

    getPathBuildingEnvironment().getIncrementalAnalysisEnvironment().hotSpotFound();

    Iterator subEnforcers = getDescriptor().getSubEnforcers(this).iterator();
    while (subEnforcers.hasNext()) {
      IRuleEnforcer subEnforcer = (IRuleEnforcer) subEnforcers.next();
      if (subEnforcer instanceof RuleEnforcer) {
        ((RuleEnforcer) subEnforcer).notifySuspiciousPointFound(hotSpot,
                                                                path);
      }
    }
  }

  public void notifySuspiciousPointAnalysisFinished(IControlFlowElement hotSpot) {
    try {
      // Switches the time budget to the completion phase before validating buffered violations.
      _timeValidator.startViolationCompletionPhase();
      completeFoundViolations();
    }
    finally {
      // Incremental environment is told the hot spot finished even if validation throws, keeping
      // it paired with hotSpotFound().
      getPathBuildingEnvironment().getIncrementalAnalysisEnvironment().hotSpotAnalysisFinished();
      if (_listener != null) {
        _listener.hotSpotAnalysisFinished(this, hotSpot);
      }
    }
    Iterator subEnforcers = getDescriptor().getSubEnforcers(this).iterator();
    while (subEnforcers.hasNext()) {
      IRuleEnforcer subEnforcer = (IRuleEnforcer) subEnforcers.next();
      if (subEnforcer instanceof RuleEnforcer) {
        ((RuleEnforcer) subEnforcer).notifySuspiciousPointAnalysisFinished(hotSpot);
      }
    }
    // Runs after this enforcer and all sub enforcers finished the point; an exception from
    // validation skips it.
    IdCalculator.get().suspiciousPointAnalysisFinished();
  }

  /**
   * Constructs error message from violation's pattern and given parameters. If calculated message
   * is incorrect (some of parameters weren't specified and are referenced in the pattern) then
   * BADMSG suffix is added to violation's validation string.
   * @param violation Violation which potentially will be marked as BADMSG.
   * @param aMessageParams Message parameters for error message formatting.
   * @return Formatted message.
   */
  public static String getErrorMessage(IViolation violation,
                                       Object[] aMessageParams) {
    return getErrorMessage(violation,
                           violation.getErrorMessagePattern(),
                           aMessageParams);
  }

  /**
   * Constructs error message using specified pattern.<br>
   * If calculated message is incorrect (some of parameters weren't specified and are referenced in
   * the pattern) then BADMSG suffix is added to violation's validation string.
   * @param violation Violation which potentially will be marked as BADMSG.
   * @param sErrorMessagePattern Error message pattern.
   * @param aMessageParams Message parameters for error message formatting.
   * @return Formatted message.
   */
  public static String getErrorMessage(IViolation violation,
                                       String sErrorMessagePattern,
                                       Object[] aMessageParams) {
    if (!isMessageCorrect(sErrorMessagePattern,
                          aMessageParams)) {
      final String validationString = violation.getValidationString();
      if (validationString != null) {
        // Suffix is appended only once, so repeated formatting of the same violation does not
        // duplicate it.
        if (!StringUtil.isSubString(validationString,
                                    _BADMSG_INFEASIBLE_SUFFIX,
                                    true)) {
          violation.setValidationString(validationString
              + _BADMSG_INFEASIBLE_SUFFIX);
        }
      }
      else {
        // With no prior validation string, the suffix alone becomes the validation string.
        violation.setValidationString(_BADMSG_INFEASIBLE_SUFFIX);
      }
    }

    // Message is formatted even when judged incorrect; the BADMSG mark only flags it.
    return UFormat.format(sErrorMessagePattern,
                          aMessageParams);
  }

  /**
   * Returns violation validator, creating it on first use.
   * @return violation validator.
   */
  public final IViolationValidator getViolationValidator() {
    // Lazily created and then reused; not synchronized.
    if (_violationValidator == null) {
      _violationValidator = createViolationValidator();
    }
    return _violationValidator;
  }

  public boolean usesSlices() {
    return false;
  }

  /**
   * By default a rule may report the same problem on several paths.
   */
  public boolean areDuplicatesPossible() {
    return true;
  }

  public boolean shouldBuildLinearPathBeforeSuspiciousPoint() {
    return true;
  }

  public final boolean isAggressiveMode() {
    // Absent or null parameter counts as false.
    return Boolean.TRUE.equals(_parameters.getBooleanValue("aggressiveMode"));
  }

  protected final ITimeValidator getTimeValidator() {
    return _timeValidator;
  }

  protected final PerformanceMeter getViolationSearchMeter() {
    return _violationSearchMeter;
  }

  /**
   * Creates new violation validator.
   * @return violation validator.
   */
  protected abstract IViolationValidator createViolationValidator();

  /**
   * Called when a suspicious point is found; does nothing by default.
   */
  protected void notifySuspiciousPointFound0(IControlFlowElement hotSpot,
                                             FlowPath path) {
    // noop
  }

  /**
   * Whether error message should use point tracked variables message instead of preCheck message.
   * @return boolean value
   */
  protected boolean shouldInsertPointTrackedVariablesToErrorMessage() {
    return false;
  }

  /**
   * Validates all found violations and clears the list of found violations.
   */
  private void completeFoundViolations() {
    try {
      // List is cleared even if validation throws, so failed violations are not carried to the
      // next point.
      getViolationValidator().validate(_foundViolations);
    }
    finally {
      _foundViolations.clear();
    }
  }

  /**
   * A pattern is incorrect only if it references {i} for a null parameter; null parameters that
   * the pattern does not use are allowed. E.g. params {"x", null} with pattern "{0} {1}" is
   * incorrect.
   */
  protected static boolean isMessageCorrect(String sErrorMessagePattern,
                                            Object[] aMessageParams) {
    for (int i = 0; i < aMessageParams.length; i++) {
      if (aMessageParams[i] == null) {
        if (sErrorMessagePattern.indexOf("{" + i + '}') >= 0) {
          return false;
        }
      }
    }
    return true;
  }

  private final static PerformanceMeter _TOTAL_ENFORCING = UProfiler.getImportantMeter("RuleEnforcer.enforce");

  private final static PerformanceMeter _TOTAL_NOTIFY = UProfiler.getMeter("RuleEnforcer.notifyViolationFound");

  /**
   * Appended to a violation's validation string to mark a message with unresolved placeholders.
   */
  protected final static String _BADMSG_INFEASIBLE_SUFFIX = "#BADMSG"; //$NON-NLS-N$
}
