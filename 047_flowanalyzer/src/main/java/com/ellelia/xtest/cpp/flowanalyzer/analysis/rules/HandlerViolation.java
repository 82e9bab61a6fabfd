/*
 * Records a rule violation on a finished flow path together with the path element that caused it,
 * passing the fixed character 'P' to the base violation.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;

public class HandlerViolation extends Violation {

  private static final long serialVersionUID = 1L;
  /**
   * Set once in the constructor and handed back unchanged by getCauseElement.
   */
  private final IPathElement _causeElement;

  public HandlerViolation( FinishedFlowPath path, IFlowPathElementPointer beginningPointer,
      IRuleEnforcer enforcer, String sErrorMessagePattern, IPathElement causeElement ) {
    super( path, beginningPointer, enforcer, sErrorMessagePattern, 'P' );
    _causeElement = causeElement;
  }

  public IPathElement getCauseElement() {
    return _causeElement;
  }

}
