package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;

/**
 * Base class for terminal statement.
 * A terminal statement has no next elements.
 */
public abstract class ControlFlowTerminalStatement extends ControlFlowElement
  implements IPathElement {
  private static final long serialVersionUID = 1L;

  /**
   * Creates new terminal flow element.
   *
   * @param elementLocation - source location of this element or <code>null</code>
   * @param containingBlock - changeable block containing this element 
   */
  protected ControlFlowTerminalStatement( SourceLocation elementLocation,
                                          ChangeableBlock containingBlock ) {
    super( elementLocation, containingBlock );
  }

  /**
   * Always returns an empty array because terminal statement has no next elements.
   */
  @Override
  public IControlFlowElement[] getPossibleNextFlowElements() {
    // Always the shared empty array; terminal statements have no successors.
    return UControlFlowElement.EMPTY;
  }

  /**
   * Returns this object.
   */
  @Override
  public IControlFlowElement getCfgElement() {
    return this;
  }

  /**
   * Does nothing because terminal statement has no next elements.
   */
  @Override
  public final void replaceNextFlowElements( IControlFlowElement[] nextFlowElements ) {
    //NOP
  }

  /**
   * Does nothing because terminal statement has no next elements.
   */
  @Override
  public final void replaceNextFlowElement( ControlFlowElement oldElement, ControlFlowElement newElement ) {
    //NOP
  }
}
