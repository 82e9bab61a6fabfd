/*
 * Base for control-flow elements that branch on one control expression. It reports that
 * expression's values as the element's accessed values and declares no thrown types.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.IConditional;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Base class for control flow elements capable of branching dependently
 * on evaluation step-specific condition.
 */
public abstract class Conditional extends ControlFlowElement implements IConditional {

  private static final long serialVersionUID = 1L;

  /**
   * Replaceable after construction through setControlValue.
   */
  private ISimpleExpression _controlValue = null;

  /**
   * Class constructor.
   */
  protected Conditional( SourceLocation elementLocation, //
                         ISimpleExpression controlValue, //
                         ChangeableBlock containingBlock ) {
    super(elementLocation, containingBlock);
    _controlValue = controlValue;
  }

  @Override
  public final ISimpleExpression getControlValue() {
    return _controlValue;
  }

  @Override
  public final ISimpleExpression[] getAccessedValues() {
    // Delegates to the control value, so it reflects whatever setControlValue last stored.
    return _controlValue.getValues();
  }

  @Override
  public IControlFlowElement getCfgElement() {
    // Conditionals do not provide a CFG element; callers must not ask them for one.
    throw new UnsupportedOperationException();
  }

  public void setControlValue( ISimpleExpression newControlValue ) {
    _controlValue = newControlValue;
  }

  @Override
  public IModelGeneralType[] getThrownTypes() {
    // Branching itself never throws.
    return IModelGeneralType.EMPTY;
  }

}
