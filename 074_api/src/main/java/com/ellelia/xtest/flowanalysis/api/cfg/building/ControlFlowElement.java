/*
 * Mutable control-flow node used while building a graph. It records its predecessors and the
 * changeable block it belongs to. Subclasses define how successors are replaced. The predecessor
 * list is edited without adding duplicates, and whole-list setters replace it outright.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.flowanalysis.api.cfg.AbstractControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;

import java.util.ArrayList;
import java.util.List;

public abstract class ControlFlowElement extends AbstractControlFlowElement {

  private static final long serialVersionUID = 1L;

  private ChangeableBlock _containingBlock = null;
  /**
   * Predecessors in insertion order; addPreviousElement and replacePreviousElement never insert an
   * element already present.
   */
  private List<IControlFlowElement> _previousElements = new ArrayList<IControlFlowElement>();
  private static final int _UNSUPPORTED = -1;

  protected ControlFlowElement( SourceLocation elementLocation, ChangeableBlock containingBlock ) {
    super(elementLocation);
    _containingBlock = containingBlock;
  }

  @Override
  public IControlFlowElement[] getPreviousFlowElements() {
    return UControlFlowElement.toArray(_previousElements);
  }

  public final void addPreviousElement( IControlFlowElement element ) {
    if ( !_previousElements.contains(element) ) {
      _previousElements.add(element);
    }
  }

  public final void removePreviousElement( IControlFlowElement element ) {
    _previousElements.remove(element);
  }

  @Override
  public IExceptionBlock getContainingBlock() {
    // Resolved through the changeable block, so that block must be set before this is called.
    return _containingBlock.getExceptionBlock();
  }

  public final ChangeableBlock getChangeableBlock() {
    return _containingBlock;
  }

  public final void setChangeableBlock( ChangeableBlock containingBlock ) {
    _containingBlock = containingBlock;
  }

  public void setFlags( long flags ) {
    setFlagsImpl(flags);
  }

  @Override
  public int getId() {
    // No ids are assigned here; every element reports -1.
    return _UNSUPPORTED;
  }

  public abstract void replaceNextFlowElement( ControlFlowElement oldElement, ControlFlowElement newElement );

  public abstract void replaceNextFlowElements( IControlFlowElement[] nextFlowElements );

  /**
   * Example: with [A, B], replacing A by C gives [C, B] in place; replacing A by B gives [B],
   * because B is present and A is dropped. If A is absent, C is appended unless already there.
   */
  public final void replacePreviousElement( IControlFlowElement oldElement, IControlFlowElement newElement ) {
    if ( oldElement == newElement ) {
      return;
    }

    int index = _previousElements.indexOf(oldElement);
    if ( index == -1 ) {
      if ( !_previousElements.contains(newElement) ) {
        _previousElements.add(newElement);
      }

    } else if ( !_previousElements.contains(newElement) ) {
      _previousElements.set(index, newElement);
    } else {
      _previousElements.remove(index);
    }
  }

  @Override
  public void setPreviousFlowElements( IControlFlowElement[] previousFlowElements ) {
    // Replaces the whole list, dropping earlier predecessors.
    _previousElements = UArrays.toArrayList(previousFlowElements);
  }

  @Override
  public void processControlFlowElement( ICfgProcessor writer ) {
    // no implementation
  }
}
