package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.flowanalysis.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents element of CFG. This class manages element order and 
 * the block containing the element.
 */
public abstract class ControlFlowElement extends AbstractControlFlowElement {
  private static final long serialVersionUID = 1L;

  private ChangeableBlock _containingBlock = null;
  /**
   * Holds each predecessor at most once; the add and replace methods check for duplicates first.
   */
  private List<IControlFlowElement> _previousElements = new ArrayList<IControlFlowElement>();

  /**
   * Value used when extracting ID from element that does not have any ID. 
   */
  private static final int _UNSUPPORTED = -1;

  /**
   * Creates new element with given source location and initial flags.
   *
   * @param elementLocation - source location of this element or <code>null</code>
   * @param containingBlock - changeable block containing this element 
   */
  protected ControlFlowElement( SourceLocation elementLocation,
                                ChangeableBlock containingBlock ) {
    super( elementLocation );
    _containingBlock = containingBlock;
  }

  @Override
  public IControlFlowElement[] getPreviousFlowElements() {
    return UControlFlowElement.toArray( _previousElements );
  }

  /**
   * Changes one flow element to another one for all elements that contains one of them.
   *
   * @param oldElement element to be replaced
   * @param newElement new element
   */
  public abstract void replaceNextFlowElement( ControlFlowElement oldElement,
                                               ControlFlowElement newElement );

  /**
   * Replaces all elements returned as next elements by this element.
   *
   * @param nextFlowElements - elements to set, must contain ICfgElement objects.
   */
  public abstract void replaceNextFlowElements( IControlFlowElement[] nextFlowElements );

  /**
   * Adds new element to the list of elements invoking this element.
   *
   * @param element - new element invoking this one
   */
  public final void addPreviousElement( IControlFlowElement element ) {
    // Adding an element already present does nothing.
    if( !_previousElements.contains( element ) ) {
      _previousElements.add( element );
    }
  }

  /**
   * Removes element connection to specified element if it exists.
   *
   * @param element - element that will be disconnected
   */
  public final void removePreviousElement( IControlFlowElement element ) {
    _previousElements.remove( element );
  }

  /**
   * Changes connection from one element to another one. If the <code>newElement</code>
   * is already added to the list of invoking elements the <code>oldElement</code> is just removed.
   *
   * @param oldElement - element that is no longer connected with this element
   * @param newElement - element you would like be connect to this one
   */
  public final void replacePreviousElement( IControlFlowElement oldElement,
                                            IControlFlowElement newElement ) {
    // Replacing an element with itself would otherwise remove it in the duplicate branch below.
    if( oldElement == newElement ) {
      return;
    }
    int index = _previousElements.indexOf( oldElement );
    if( index == -1 ) {
      // When oldElement is absent, newElement is still added, so the call also works as an add.
      if( !_previousElements.contains( newElement ) ) {
        _previousElements.add( newElement );
      }
    }
    else {
      if( !_previousElements.contains( newElement ) ) {
        // Replacing in place keeps the predecessor order.
        _previousElements.set( index, newElement );
      }
      else {
        // newElement is already present, so dropping oldElement avoids a duplicate.
        _previousElements.remove( index );
      }
    }
  }

  /** 
   * Replace all previous elements by this element. 
   * 
   * @param elements - elements to set, must contain ICfgElement objects.
   */
  @Override
  public void setPreviousFlowElements( IControlFlowElement[] elements ) {
    // The previous list is discarded; duplicates in elements are not removed here.
    _previousElements = UArrays.toArrayList( elements );
  }

  /**
   * Returns block that has this element assigned directly.
   * 
   * @return block that contains this element
   */
  @Override
  public IExceptionBlock getContainingBlock() {
    // Fails with a NullPointerException if no changeable block was set.
    return _containingBlock.getExceptionBlock();
  }

  /**
   * Returns declaration of block containing this element. 
   * @return object declaring containing block
   */
  public final ChangeableBlock getChangeableBlock() {
    return _containingBlock;
  }

  /**
   * Sets new change-able block for this element.
   * 
   * @param containingBlock - new containing block
   */
  public final void setChangeableBlock( ChangeableBlock containingBlock ) {
    _containingBlock = containingBlock;
  }

  /**
   * Updates node flags.
   * 
   * @param flags - new node flags
   */
  public void setFlags( long flags ) {
    setFlagsImpl( flags );
  }

  /**
   * @return identifier of this node 
   */
  @Override
  public int getId() {
    // Gives -1 for elements without an ID; subclasses with IDs override it.
    return _UNSUPPORTED;
  }

  /**
   * Empty override: this level and its subclasses write nothing unless they override again, so the
   * base class fields are not written for them.
   */
  @Override
  public void processControlFlowElement( ICfgProcessor writer ) {
  }
}
