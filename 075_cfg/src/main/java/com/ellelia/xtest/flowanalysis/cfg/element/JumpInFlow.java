/*
 * Represents a jump such as 'continue' as a simple flow element that reads no values and throws no
 * types. Its jump target is stored separately from its regular next element.
 */
package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.USimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * @see IJumpInFlow
 */
public class JumpInFlow extends SimpleFlowElement implements IJumpInFlow
{
  private static final long serialVersionUID = 1L;

  /**
   * Set only through setJumpElement and may be null; storing it does not register this node as a
   * previous element of the target.
   */
  private ControlFlowElement _jumpElement;

  public JumpInFlow( SourceLocation elementLocation, ChangeableBlock containingBlock )
  {
    super( elementLocation, containingBlock );
  }

  @Override
  public ISimpleExpression[] getAccessedValues()
  {
    return USimpleExpression.EMPTY;
  }


  @Override
  public void accept( ICfgElementVisitor visitor )
  {
    visitor.visit( this );
  }

  @Override
  public void accept( IPathElementVisitor visitor )
  {
    visitor.visit( this );
  }

  /**
   * Always throws, and because the method is final, subclasses cannot supply a CFG element either.
   */
  @Override
  public final IControlFlowElement getCfgElement()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public IModelGeneralType[] getThrownTypes()
  {
    return IModelGeneralType.EMPTY;
  }

  public void setJumpElement( ControlFlowElement element )
  {
    _jumpElement = element;
  }

  public ControlFlowElement getJumpElement()
  {
    return _jumpElement;
  }
}
