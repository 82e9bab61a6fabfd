package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;

/**
   This class describes a violation of backward rule.
 */
public final class BackwardRuleViolation extends Violation {
  private static final long serialVersionUID = 3673742139704694955L;
  
  private TrackedListBuilder _trackedListBuilder = null; // tracks built by IRuleEnforcer provides add more information about violation (variables usage etc.)
  private Tracked _cause = null; // path beginning point checked variable

  /**
   Creates a new instance of BackwardRuleViolation(). 

   @param path                 Problem path.
   @param cause                Point that is cause of violation.
   @param rule                 Rule enforcer that detected violation.
   @param trackedListBuilder   Tracks built to add data.
   */
  public BackwardRuleViolation(FlowPath path, Cause cause, BackwardRuleEnforcer rule, 
    TrackedListBuilder trackedListBuilder) 
  {
    // The path's first element is the violation location, because backward paths grow toward
    // earlier code; the first error message pattern is always used.
    super(path, path.getFirstElementPointer(), rule, rule.getDescriptor().getErrorMessagePatterns()[0], 'P');
    
    _cause = cause.getTracked();
    _trackedListBuilder = trackedListBuilder;
  }
  
  /**
   * @return  Builder of tracked list tracks added by the rule engine.
   */
  public TrackedListBuilder getTrackedListBuilder() {
    return _trackedListBuilder;
  }
  
  public Tracked getCauseTrackedVariable() {
    return _cause;
  }    
  
  public int getId() {
    // XOR with the cause value's id makes violations on the same path but with different causes
    // get distinct ids. This requires a non-null cause with a value.
    return super.getId() ^ _cause.getValue().getId();
  }
  
  /**
   * Pairs the tracked variable causing the violation with the rule fragment that produced it; only
   * the tracked part is kept by the violation.
   */
  public static final class Cause {
    private Tracked _tracked = null;
    private IRuleFragment _fragment = null;
    
    public Cause(Tracked cause, IRuleFragment fragment) {
      _tracked = cause;
      _fragment = fragment;
    }
    
    public Tracked getTracked() { return _tracked; }
    public IRuleFragment getFragment() { return _fragment; }
  }
}
