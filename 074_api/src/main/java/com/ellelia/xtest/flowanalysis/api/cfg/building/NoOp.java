package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.INoOp;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.USimpleExpression;
import com.ellelia.xtest.flowanalysis.api.path.IPathElementVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Implementation of no-op block.
 */
public class NoOp extends SimpleFlowElement implements INoOp {
  
  private static final long serialVersionUID = 1L;

  /**
   * Constructs new <code>NoOp</code> object.
   * 
   * @param elementLocation 
   *          a location in the source code indicating where the statement
   *          represented by this CFE is
   * @param containingBlock
   *          a block to which this CFE belongs       
   */
  public NoOp( SourceLocation elementLocation, ChangeableBlock containingBlock ) {
    super( elementLocation, containingBlock );
  }
  
  @Override
  public void accept( ICfgElementVisitor visitor ){
    visitor.visit( this );    
  }
  
  @Override
  public void accept( IPathElementVisitor visitor ){
    visitor.visit( this );    
  }
  
  @Override
  public ISimpleExpression[] getAccessedValues() {
    // A no-op reads no values and throws no types, so data-flow and exception analysis pass over
    // it.
    return USimpleExpression.EMPTY;
  }
  
  @Override
  public IControlFlowElement getCfgElement() {
    // Like JumpInFlow, this has no wrapped CFG element and always throws.
    throw new UnsupportedOperationException();
  }
  
  @Override
  public IModelGeneralType[] getThrownTypes() {
    return IModelGeneralType.EMPTY;
  }
}
