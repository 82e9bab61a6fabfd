package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IJumpInFlow;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.USimpleExpression;
import com.ellelia.xtest.flowanalysis.api.path.IPathElementVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Implementation of the {@link IJumpInFlow} interface.
 * 
 * @see IJumpInFlow
 */
public class JumpInFlow extends SimpleFlowElement implements IJumpInFlow {

  private static final long serialVersionUID = 1L;

  /** Reference to CFE */
  private ControlFlowElement _jumpElement;

  /**
   * Constructs a jump in flow object.
   * 
   * @param elementLocation    a location in the source code indicating where
   *                           declaration of this statement can be found
   * @param containingBlock    a block to which the CFE belongs
   */
  protected JumpInFlow( SourceLocation elementLocation,
                        ChangeableBlock containingBlock ) {
    super( elementLocation, containingBlock );
  }

  // ***************************************************************************
  // Overrides
  // ***************************************************************************

  @Override
  public ISimpleExpression[] getAccessedValues() {
    return USimpleExpression.EMPTY;
  }

  @Override
  public void accept( ICfgElementVisitor visitor ) {
    visitor.visit( this );
  }

  @Override
  public void accept( IPathElementVisitor visitor ) {
    visitor.visit( this );
  }

  // ***************************************************************************
  // IJumpInFlow implementation
  // ***************************************************************************

  @Override
  public final IControlFlowElement getCfgElement() {
    // A jump has no wrapped CFG element, so this is final and always throws.
    throw new UnsupportedOperationException();
  }
  
  @Override
  public IModelGeneralType[] getThrownTypes() {
    return IModelGeneralType.EMPTY;
  }
  
  /**
   * Sets the jump element.
   */
  public void setJumpElement( ControlFlowElement element ) {
    // Only stores the target; successor links are set separately, for example by applyContinue
    // through setNextFlowElement.
    _jumpElement = element;
  }

  /**
   * Gets the jump element.
   */
  public ControlFlowElement getJumpElement() {
    return _jumpElement;
  }
}
