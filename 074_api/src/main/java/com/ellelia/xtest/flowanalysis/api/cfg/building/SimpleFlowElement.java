/*
 * Base for control flow elements with at most one successor; setNextFlowElement keeps the
 * successor's predecessor list in step with the link.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.ISimpleFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.UControlFlowElement;

public abstract class SimpleFlowElement extends ControlFlowElement implements ISimpleFlowElement {

  private static final long serialVersionUID = 1L;

  /**
   * Null until a successor is linked; without one, no possible next elements are reported.
   */
  private ControlFlowElement _nextElement;

  protected SimpleFlowElement( final SourceLocation elementLocation,
                               final ChangeableBlock containingBlock ) {
    super( elementLocation, containingBlock );
    _nextElement = null;
  }

  @Override
  public final IControlFlowElement getNextFlowElement() {
    return _nextElement;
  }

  @Override
  public final IControlFlowElement[] getPossibleNextFlowElements() {
    if( _nextElement != null ) {
      // A new one-element array on every call.
      return new IControlFlowElement[] { _nextElement };
    }
    return UControlFlowElement.EMPTY;
  }

  @Override
  public void replaceNextFlowElement( final ControlFlowElement oldElement,
                                      final ControlFlowElement newElement ) {
    // Relinks only when the current successor equals the old element; otherwise nothing changes.
    if( getNextFlowElement().equals( oldElement ) ) {
      setNextFlowElement( newElement );
    }
  }

  @Override
  public void replaceNextFlowElements( final IControlFlowElement[] nextFlowElements ) {
    // Takes only the first entry and assigns it directly, without the predecessor bookkeeping done
    // by setNextFlowElement.
    _nextElement = (ControlFlowElement)nextFlowElements[ 0 ];
  }

  public void setNextFlowElement( final ControlFlowElement nextElement ) {
    // Removes this from the old successor's predecessors before linking the new one; passing null
    // just detaches.
    if( _nextElement != null ) {
      _nextElement.removePreviousElement( this );
    }
    _nextElement = nextElement;
    if( nextElement != null ) {
      nextElement.addPreviousElement( this );
    }
  }

}
