package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;

import java.util.List;

/**
 * Checks the violations found for a suspicious point (for example that a feasible path leads to
 * them) and reports those that pass.
 */
public interface IViolationValidator {

  /**
   * Receives the violations of one suspicious point and reports only those that pass.
   */
  void validate( List<Violation> violations );

  /**
   * @return <code>false</code> when paths through the element cannot lead to a valid violation
   */
  boolean validate( IControlFlowElement element );
}
