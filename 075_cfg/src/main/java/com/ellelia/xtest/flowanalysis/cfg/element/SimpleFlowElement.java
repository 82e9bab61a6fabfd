package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;

/**
 * A default base class for a control flow element with one optional predecessor and successor.
 * <p>
 * Provides field management logic that will affect target elements while setting the next element.
 *
 */
public abstract class SimpleFlowElement extends ControlFlowElement implements ISimpleFlowElement {

  private static final long serialVersionUID = 1L;

  private ControlFlowElement _nextElement = null;

  protected SimpleFlowElement( SourceLocation elementLocation, ChangeableBlock containingBlock ) {
    super( elementLocation, containingBlock );
  }

  /**
   * @see IControlFlowElement#getNextFlowElement()
   */
  @Override
  public final IControlFlowElement getNextFlowElement() {
    return _nextElement;
  }

  /**
   * @see IControlFlowElement#getPossibleNextFlowElements()
   */
  @Override
  public final IControlFlowElement[] getPossibleNextFlowElements() {
    // Returns the shared empty array when there is no successor, never null.
    if( _nextElement != null ) {
      return new IControlFlowElement[] { _nextElement };
    }
    return UControlFlowElement.EMPTY;
  }

  /**
   * @see IControlFlowElement#replaceNextFlowElement(ControlFlowElement, ControlFlowElement)
   */
  @Override
  public void replaceNextFlowElement( ControlFlowElement oldElement, ControlFlowElement newElement ) {
    // Throws NullPointerException when there is no successor yet.
    if( getNextFlowElement().equals( oldElement ) ) {
      setNextFlowElement( newElement );
    }
  }

  /**
   * @see IControlFlowElement#replaceNextFlowElements(IControlFlowElement[])
   */
  @Override
  public void replaceNextFlowElements( IControlFlowElement[] nextFlowElements ) {
    // Uses only the first element and skips the back-link update that setNextFlowElement does; an
    // empty array throws.
    _nextElement = (ControlFlowElement)nextFlowElements[0];
  }

  /**
   * Updates successor and predecessor fields of the selected element by setting the provided
   * {@code nextElement} and marking the {@code this} field as its {@code previousElement}.
   * 
   * @param nextElement
   *          the element to be placed after {@code this} element
   */
  public void setNextFlowElement( final ControlFlowElement nextElement ) {
    // The old successor is unlinked first so it does not keep this element as a predecessor.
    if( _nextElement != null ) {
      _nextElement.removePreviousElement( this );
    }
    _nextElement = nextElement;
    if( nextElement != null ) {
      nextElement.addPreviousElement( this );
    }
  }

}
