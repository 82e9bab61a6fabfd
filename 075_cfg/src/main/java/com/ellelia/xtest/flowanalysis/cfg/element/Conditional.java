package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Class for control flow element that is dependent on condition, for example
 * "<code>if</code>", "<code>for</code>", "<code>while</code>" statements.
 * 
 * Not part of public CFG API!
 */
public abstract class Conditional extends ControlFlowElement
  implements IConditional {
  private static final long serialVersionUID = 1L;

  private ISimpleExpression _controlValue = null;

  /**
   * Creates new conditional element.
   *
   * @param elementLocation - source location of this element or <code>null</code>
   * @param controlValue - variable that controls process, for example "<code>if</code>" statement condition
   * @param containingBlock - changeable block containing this element 
   */
  protected Conditional( SourceLocation elementLocation,
                         ISimpleExpression controlValue,
                         ChangeableBlock containingBlock ) {
    super( elementLocation, containingBlock );
    _controlValue = controlValue;
  }

  @Override
  public final ISimpleExpression getControlValue() {
    return _controlValue;
  }

  @Override
  public final ISimpleExpression[] getAccessedValues() {
    // Fails with a NullPointerException if the control value is null.
    return _controlValue.getValues();
  }

  @Override
  public IControlFlowElement getCfgElement() {
    // Conditionals are not path elements of their own, so this always throws.
    throw new UnsupportedOperationException();
  }

  @Override
  public IModelGeneralType[] getThrownTypes() {
    return IModelGeneralType.EMPTY;
  }

  /**
   * Sets new control value.
   *
   * @param newControlValue - new control value
   */
  public void setControlValue( ISimpleExpression newControlValue ) {
    _controlValue = newControlValue;
  }

}
