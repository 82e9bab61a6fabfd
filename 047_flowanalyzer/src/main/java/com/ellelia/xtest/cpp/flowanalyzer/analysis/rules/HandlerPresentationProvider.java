package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.ElementPresentation;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.checker.rule.HandlerViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.DefaultViolationPresentationProvider;

/**
 * Presents a violation of a handler rule: the element that causes it (in the handler) is the
 * cause, told by the cause message of the rule, and the end of the path is the point.
 */
public class HandlerPresentationProvider extends DefaultViolationPresentationProvider {

  private final HandlerViolation _violation;
  private final String _sCauseMessage;

  public HandlerPresentationProvider( HandlerViolation violation, String sCauseMessage ) {
    super( violation );
    _violation = violation;
    _sCauseMessage = sCauseMessage;
  }

  @Override
  public ElementPresentation getPresentation( IFlowPathElementPointer pathElement ) {
    // The cause is matched by the path element of the pointer, and the point by the pointer
    // itself.
    boolean bCause = _violation.getCauseElement() != null && _violation.getCauseElement().equals( pathElement.getPathElement() );
    boolean bPoint = pathElement.equals( _violation.getEnd() );
    if( bCause || bPoint ) {
      // One element may be both cause and point, which gives the label "CP".
      return new ElementPresentation( ( bCause ? "C" : "" ) + ( bPoint ? "P" : "" ), "" ); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return super.getPresentation( pathElement );
  }

  @Override
  public String getCauseMessage( IViolation violation ) {
    // The message given at construction is returned for any violation passed in.
    return _sCauseMessage;
  }
}
