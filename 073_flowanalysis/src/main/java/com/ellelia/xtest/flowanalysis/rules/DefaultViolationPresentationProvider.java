/*
 * Labels path elements for display of a violation by marking where it begins and ends, and needs
 * no precomputation.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.AbstractPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.ElementPresentation;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationException;

/**
 * Basic violation presentation provider.
 * 
 */
public class DefaultViolationPresentationProvider extends AbstractPresentationProvider {

  private final IViolation _violation;

  /**
   * Standard constructor
   */
  public DefaultViolationPresentationProvider( final IViolation violation ) {

    super( violation.getPath() );
    _violation = violation;
  }

  public ElementPresentation getPresentation( final IFlowPathElementPointer pathElement ) {

    // Labels are "C" for the violation's beginning, "P" for its end, "CP" for an element that is
    // both, and "N" for any other element; the second presentation value is always empty.
    String sPointDescription = "";
    if( pathElement.equals( _violation.getBeginning() ) ) {
      sPointDescription = "C";
    }
    if( pathElement.equals( _violation.getEnd() ) ) {
      sPointDescription += "P";
    }
    if( sPointDescription.length() == 0 ) {
      sPointDescription = "N";
    }

    return new ElementPresentation( sPointDescription, "" );
  }

  protected void calculatePresentations0() throws PresentationException {
    // no calculations needed
  }

  protected IViolation getViolation() {

    return _violation;
  }

}
