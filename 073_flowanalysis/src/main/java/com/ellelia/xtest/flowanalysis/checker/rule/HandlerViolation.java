/*
 * Passes the path, the start pointer, the enforcer, the pattern and the fixed char 'P' to
 * Violation, and also keeps the path element that caused the violation so the handler-related code
 * can read it back.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;

/**
 * Violation that keeps the path element which caused it.
 */
public class HandlerViolation extends Violation {
  private static final long serialVersionUID = 1;
  /**
   * Set once in the constructor and never checked; a null passed in is returned unchanged by
   * getCauseElement.
   */
  private final IPathElement _causeElement;

  /**
   * @param path
   * @param beginningPointer
   * @param enforcer
   * @param sErrorMessagePattern
   * @param causeElement
   */
  public HandlerViolation( FinishedFlowPath path,
                           IFlowPathElementPointer beginningPointer,
                           IRuleEnforcer enforcer,
                           String sErrorMessagePattern,
                           IPathElement causeElement ) {
    // The char argument is always 'P' for this class, whatever the caller passes.
    super( path, beginningPointer, enforcer, sErrorMessagePattern, 'P' );
    _causeElement = causeElement;
  }

  /**
   * @return the causeElement
   */
  public IPathElement getCauseElement() {
    return _causeElement;
  }
}
