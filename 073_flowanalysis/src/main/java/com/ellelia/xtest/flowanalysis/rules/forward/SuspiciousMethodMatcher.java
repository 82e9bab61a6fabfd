package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.rules.RuleListener;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;

/**
 * General class used by rule enforcers. Rule should be defined as an implementation of this class.
 * On each method entering {@linkplain #getViolationCauseDetector(MethodEntering)} is asked for an instance
 * of class which will detect cause of detected situation.<br/>
 * If it returns null, search for suspicious point continues as usual, otherwise the returned detector
 * is activated.
 */
public abstract class SuspiciousMethodMatcher extends ForwardSuspiciousPointMatcher {

  /**
   * Current instance of class which detects situation causing violation.
   */
  private RuleListener _violationCauseDetector = null;

  /**
   * @param state current rule state
   */
  protected SuspiciousMethodMatcher( SimulationBasedRuleEnforcer.RuleState state ) {
    super( state );
  }

  /**
   * The detector is chosen anew at every method entering and cleared to null when the subclass
   * returns none, so a stale detector never carries over.
   */
  @Override
  public void preInitialization( IPathElement element ) {
    if( element instanceof MethodEntering ) {
      final MethodEntering methodCall = (MethodEntering)element;
      _violationCauseDetector = getViolationCauseDetector( methodCall );
    }
  }

  /**
   * Returns instance of class which will detect situation which cause getting suspicious point.
   * @param methodCall method entering potentially causing in execution situation searched by this class
   * @return detector which tries to confirm that method executed in method entering analysed situation is problematic
   */
  protected abstract RuleListener getViolationCauseDetector( MethodEntering methodCall );

  /**
   * Activation happens after simulation of the entering element, so the detector starts from the
   * state inside the called method.
   */
  @Override
  public void postSimulation( IPathElement element) {
    // if a cause detector is present, processing is handed over to it
    if( _violationCauseDetector != null ) {
      getState().activate( _violationCauseDetector );
    } else {
      super.postSimulation( element );
    }
  }

  @Override
  public boolean suspiciousPointFound() {
    // A non-null detector counts as a found point even before any violation is confirmed.
    return _violationCauseDetector != null || super.suspiciousPointFound();
  }

  /**
   * Class designed for usage in {@link SuspiciousMethodMatcher}.
   * This class can simplify introducing violation find after leaving suspicious point if additionally
   * it's necessary to check if method leaved is exactly the suspicious method candidate.
   */
  public static abstract class SuspiciousMethodQualifier extends ForwardViolationCauseDetector {

    /**
     * Flag informing if further processing is required.
     */
    private boolean _bShouldProcessFurther = true;

    /**
     * Suspicious point candidate.
     */
    private final MethodCallPathElement _suspiciousPointCandidate;

    /**
     * Constructor
     * @param ruleState the rule state
     * @param suspiciousMethod method entering which will probably be checked as potentially suspicious point
     */
    protected SuspiciousMethodQualifier( SimulationBasedRuleEnforcer.RuleState ruleState,
        final MethodCallPathElement suspiciousMethod ) {
      super( ruleState );
      _suspiciousPointCandidate = suspiciousMethod;
    }

    /**
     * Only the exit matching the candidate's own call qualifies; exits of other or nested calls
     * are ignored.
     */
    @Override
    final protected boolean suspiciousPointFound( IPathElement element ) {
      if( !(element instanceof MethodExit) ) {
        return false;
      }
      final MethodExit methodExit = (MethodExit)element;
      if( !_suspiciousPointCandidate.getMethodCall().equals( methodExit.getMethodCall() ) ) {
        return false;
      } else {
        // A false result also stops further processing, since shouldProcessFurther returns this
        // flag.
        _bShouldProcessFurther = isSuspiciousPoint( methodExit );
        return _bShouldProcessFurther;
      }
    }

    /**
     * Decides if leaved method should be checked.
     * @param methodExit method exit of possible suspicious point
     * @return  flag informing if leaved should be checked further
     */
    public abstract boolean isSuspiciousPoint( MethodExit methodExit );

    @Override
    final public boolean shouldProcessFurther() {
      return _bShouldProcessFurther;
    }

    /**
     * @return Suspicious point candidate.
     */
    final public MethodCallPathElement getSuspiciousMethodEntering() {
      return _suspiciousPointCandidate;
    }
  }
}
