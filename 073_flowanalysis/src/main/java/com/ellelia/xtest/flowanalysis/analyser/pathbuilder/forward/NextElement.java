/*
 * Immutable pair of the element where flow continues and the EH context in force there; the
 * element may be null.
 */
package com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;

public final class NextElement
{
  public final IControlFlowElement _element;
  public final ForwardEHContext _context;

  public NextElement( IControlFlowElement cfe, ForwardEHContext ehContext )
  {
    _element = cfe;
    _context = ehContext;
  }
}
