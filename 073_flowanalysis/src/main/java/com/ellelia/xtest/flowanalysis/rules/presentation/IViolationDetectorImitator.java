package com.ellelia.xtest.flowanalysis.rules.presentation;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;

/**
 * Stands in for a rule's violation detector while a violation path is reduced: the imitating
 * detector simulates a shorter path and tells whether the violation is still reported.
 */
public interface IViolationDetectorImitator {

  /**
   * Tells whether the last imitating detector would have reported the violation.
   */
  boolean wouldReportViolation();

  /**
   * Creates a detector that simulates the given path; wouldReportViolation then tells the outcome
   * for the last detector created here.
   */
  ViolationDetector createImitatingViolationDetector( FlowPath path );
}
