package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.IThrowStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ITyped;
import com.ellelia.xtest.flowanalysis.api.path.IPathElementVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Terminal element ending a path by throwing; the thrown value is optional in the constructor.
 */
public class ThrowStatement extends ControlFlowTerminalStatement implements IThrowStatement {

  private static final long serialVersionUID = 1L;

  private ITyped _thrownValue = null;


  /**
   * @param thrownValue
   *         Optional data about thrown exception class or value.
   */
  protected ThrowStatement( SourceLocation elementLocation, ITyped thrownValue, ChangeableBlock containingBlock ) {
    super( elementLocation, containingBlock );
    _thrownValue = thrownValue;
  }


  /**
   * @see IControlFlowElement#accept(ICfgElementVisitor)
   */
  public void accept( ICfgElementVisitor visitor ) {
    visitor.visit( this );
  }


  /**
   * @see IControlFlowElement#accept(IPathElementVisitor)
   */
  public void accept( IPathElementVisitor visitor ) {
    visitor.visit( this );
  }


  //
  // Implementation of IThrowStatement
  //

  public final ITyped getThrownValue() {
    return _thrownValue;
  }


  public final void setThrownValue( ITyped thrownValue ) {
    _thrownValue = thrownValue;
  }


  /**
   * Returns an empty array when no thrown value is set.
   */
  @Override
  public IModelGeneralType[] getThrownTypes() {
    if ( _thrownValue == null ) {
      return new IModelGeneralType[0];
    }
    return new IModelGeneralType[] { _thrownValue.getType() };
  }


  /**
   * Likewise returns an empty array when no thrown value is set.
   */
  @Override
  public final ISimpleExpression[] getAccessedValues() {
    if ( _thrownValue == null ) {
      return new ISimpleExpression[0];
    }
    return _thrownValue.getValues();
  }
}
