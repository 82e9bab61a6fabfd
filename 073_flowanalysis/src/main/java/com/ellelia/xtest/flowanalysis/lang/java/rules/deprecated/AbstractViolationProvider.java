/*
 * Builds the per-element presentation of a violation path. Each element is labelled C if it is the
 * violation's beginning, P if it is its end, CP if both, and N otherwise. Tracked variables are
 * shown only after the beginning has been passed, and _bInsideProblemPath carries that state
 * between calls, so elements must be presented in path order.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.flowanalysis.analyser.ElementPresentation;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;

public abstract class AbstractViolationProvider extends SimplePresentationProvider {
  private final IViolation _violation;
  private boolean _bInsideProblemPath = false;

  protected AbstractViolationProvider(IViolation violation) {
    super(violation.getPath().getFlowPath());

    _violation = violation;
  }

  protected com.ellelia.xtest.flowanalysis.analyser.ElementPresentation calculatePresentation (
    IFlowPathElementPointer pathElement)
  {
    String sPointDescription = "";

    boolean bIsOrigin = pathElement.equals(_violation.getBeginning());
    boolean bIsPoint = pathElement.equals(_violation.getEnd());

    if (bIsOrigin || bIsPoint) {
      if (bIsOrigin) sPointDescription = "C";
      if (bIsPoint) sPointDescription += "P";
    }
    else {
      sPointDescription = "N";
    }

    String sTrackedList = "";
    if (_bInsideProblemPath || (bIsOrigin && bIsPoint)) {
      sTrackedList = this.getTrackedVariables(pathElement);
    }
    else {
      // The beginning element switches the flag on but gets an empty tracked list itself. Once the
      // flag is on, it is not cleared, so every later element shows its tracked variables.
      _bInsideProblemPath = bIsOrigin;
    }

    return new com.ellelia.xtest.flowanalysis.analyser.ElementPresentation(sPointDescription, sTrackedList);
  }

  protected abstract String getTrackedVariables(IFlowPathElementPointer pathElement);
}
