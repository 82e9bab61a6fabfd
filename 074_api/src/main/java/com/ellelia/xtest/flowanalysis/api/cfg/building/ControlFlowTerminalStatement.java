package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.path.IPathElement;

/**
 * Base class for control flow statements which can appear as terminal elements
 * of flow charts (i.e. statements after which there are no subsequent statements).
 */
public abstract class ControlFlowTerminalStatement extends ControlFlowElement implements IPathElement {

  /**
   * Terminal elements have no successors, so every next-element operation is a no-op or returns
   * empty.
   */
  private static final long serialVersionUID = 1L;

  protected ControlFlowTerminalStatement( SourceLocation elementLocation, ChangeableBlock containingBlock ) {
    super(elementLocation, containingBlock);
  }

  /**
   * Returns always {@link UControlFlowElement#EMPTY}, because terminal statements have no subsequent
   * statements.
   */
  @Override
  public IControlFlowElement[] getPossibleNextFlowElements() {
    return UControlFlowElement.EMPTY;
  }

  @Override
  public final void replaceNextFlowElements( IControlFlowElement[] newNextFlowElements ) {
    // No implementation, because termination statement has no next flow elements.
  }

  @Override
  public final void replaceNextFlowElement( ControlFlowElement previousElement, ControlFlowElement newElement ) {
    // No implementation, because termination statement has no next flow elements.
  }

  /**
   * Returns this object, because all terminal elements of the control-flow graph are {@link IPathElement}s.
   */
  @Override
  public IControlFlowElement getCfgElement() {
    return this;
  }
}
