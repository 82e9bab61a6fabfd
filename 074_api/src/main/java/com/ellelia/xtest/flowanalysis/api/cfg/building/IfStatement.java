package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IIfStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.path.IPathElementVisitor;

/**
 * Implementation of the {@link IIfStatement} interface.
 * 
 * @see IIfStatement
 */
public class IfStatement extends Conditional implements IIfStatement {

  private static final long serialVersionUID = 1L;

  // a reference to then/else elements
  private ControlFlowElement _thenCfe = null;
  private ControlFlowElement _elseCfe = null;

  /**
   * Set by replaceNextFlowElements; only changes the order of successors that
   * getPossibleNextFlowElements reports, never the branches.
   */
  private boolean _bReversedThenElseOrder = false;

  /**
   * Constructs an <code>IfStatement</code> having all its properties set.
   * 
   * @param elementLocation    location in the source code
   * @param controlValue       a control value that defines branch
   * @param containingBlock    a containing block
   * @param thenCfe            a CFE that is executed when the condition is
   *                           assigned 'true'. A predecessor of this CFE is set
   *                           to <code>this</code>
   * @param elseCfe            a CFE that is executed when the condition is
   *                           assigned 'false'. A predecessor of this CFE is set
   *                           to <code>this</code>
   */
  protected IfStatement( SourceLocation elementLocation, ISimpleExpression controlValue,
                         ChangeableBlock containingBlock, ControlFlowElement thenCfe, ControlFlowElement elseCfe ) {
    super( elementLocation, controlValue, containingBlock );
    // Either branch may be null here and bound later; until it is bound, its getter throws
    // IllegalStateException.
    if( thenCfe != null ) {
      bindThenFlowElement( thenCfe );
    }
    if( elseCfe != null ) {
      bindElseFlowElement( elseCfe );
    }
  }

  @Override
  public void accept( ICfgElementVisitor visitor ) {
    visitor.visit( this );
  }
 
  @Override
  public void accept( IPathElementVisitor visitor ) {
    visitor.visit( this );
  }

  @Override
  public IControlFlowElement getThenFlowElement() {
    if( _thenCfe == null ) {
      // Throws instead of returning null, so any caller that reaches an unbound branch fails right
      // away.
      throw new IllegalStateException( "Then CFE is null" );
    }
    return _thenCfe;
  }

  @Override
  public IControlFlowElement getElseFlowElement() {
    if( _elseCfe == null ) {
      throw new IllegalStateException( "Else CFE is null" );
    }
    return _elseCfe;
  }

  @Override
  public IControlFlowElement[] getPossibleNextFlowElements() {
    IControlFlowElement thenCfe = getThenFlowElement();
    IControlFlowElement elseCfe = getElseFlowElement();
    // When both branches point to one element, a single successor is reported so it is not visited
    // twice.
    if( thenCfe == elseCfe ) {
      return new IControlFlowElement[] { thenCfe };
    }
    // The usual order is then, else; after replaceNextFlowElements got else first, else is
    // reported first.
    return _bReversedThenElseOrder ? new IControlFlowElement[]{elseCfe, thenCfe} : new IControlFlowElement[]{thenCfe, elseCfe};
  }

  /**
   * Sets the 'then' branch of this control flow element.
   * <p>
   * The old 'then' branch is replaced by the a new one. The predecessor of the
   * old branch is removed, and the predecessor of the new branch is set to
   * <code>this</code>.
   * 
   * @param thenCfe the 'then' branch flow element
   */
  public void setThenFlowElement( ControlFlowElement thenCfe ) {
    if( _thenCfe != null ) {
      // The old branch drops its predecessor link first so the graph keeps no edge to a target
      // that is no longer used.
      _thenCfe.removePreviousElement( this );
    }
    bindThenFlowElement( thenCfe );
  }

  /**
   * Sets the 'else' branch of this control flow element.
   * <p>
   * The old 'else' branch is replaced by the a new one. The predecessor of the
   * old branch is removed, and the predecessor of the new branch is set to
   * <code>this</code>.
   * 
   * @param elseCfe the 'else' branch flow element
   */
  public void setElseFlowElement( ControlFlowElement elseCfe ) {
    if( _elseCfe != null ) {
      _elseCfe.removePreviousElement( this );
    }
    bindElseFlowElement( elseCfe );
  }

  /**
   * Adds <code>thenCfe</code> to a list of of successors of this CFE. Adds this
   * CFE to a list of predecessors of <code>thenCfe</code>.
   * @param thenCfe a new element that will represent the 'then' branch
   */
  private void bindThenFlowElement( ControlFlowElement thenCfe ) {
    _thenCfe = thenCfe;
    thenCfe.addPreviousElement( this );
  }

  /**
   * Adds <code>elseCfe</code> to a list of of successors of this CFE. Adds
   * this CFE to a list of predecessors of <code>elseCfe</code>.
   * 
   * @param elseCfe a new element that will represent the 'else' branch
   */
  private void bindElseFlowElement( ControlFlowElement elseCfe ) {
    _elseCfe = elseCfe;
    elseCfe.addPreviousElement( this );
  }

  @Override
  public void replaceNextFlowElement( ControlFlowElement oldElement, ControlFlowElement newElement ) {
    // A null replacement is logged and ignored, leaving both branches as they were.
    if( newElement == null ) {
      Logger.INSTANCE.warn( "newElement is null" );//$NON-NLS-1$
      return;
    }
    // Both branches are checked, so when then and else are the same element, both are redirected.
    if( getThenFlowElement().equals( oldElement ) ) {
      setThenFlowElement( newElement );
    }
    if( getElseFlowElement().equals( oldElement ) ) {
      setElseFlowElement( newElement );
    }
  }

  @Override
  public void replaceNextFlowElements( IControlFlowElement[] nextFlowElements ) {
    // Only the order flag is kept from the array; an empty array resets it to then-first.
    _bReversedThenElseOrder = nextFlowElements.length > 0 && _elseCfe == nextFlowElements[ 0 ];
  }
}
