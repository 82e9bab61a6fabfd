package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;

/**
 * Interface used to check whether there is continuing of search possible in
 * ViolationAnalyser according to time limitation.
 */
public interface ITimeValidator extends IPathGrowthListener {

  /**
   * Starts a phase of search for violation phase. Builds timer to limit
   * searching for violation.
   */
  void startViolationSearchPhase( IRuleDescriptor rule,
                                  IControlFlowElement associatedInstruction,
                                  int expectatedCompletionTime );


  /**
   * Starts a phase of completing violation phase. Builds timer to limit
   * completion of violation.
   */
  void startViolationCompletionPhase();


  /**
   * Checks whether limit time of on-path search has been reached
   */
  boolean isTimeLimitReached();
}
