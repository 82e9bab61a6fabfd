package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.List;

/**
 * Holds assert expression in source code.
 */
public final class Assert extends SimpleFlowElement implements IAssert {
  private static final long serialVersionUID = 1L;
  private ISimpleExpression _controlValue = null;
  private final ISimpleExpression[] _accessedValues;

  /**
   * Creates new assert statement.
   * 
   * @param elementLocation - source location of this element or <code>null</code> for implicit statement
   * @param controlValue - expression that controls process, for example condition in if statement
   * @param containingBlock - changeable block containing this element
   * @param additionalValues - additional values that can be added to accessed values array
   */
  public Assert( SourceLocation elementLocation,
                 ISimpleExpression controlValue,
                 ChangeableBlock containingBlock,
                 List<ISimpleExpression> additionalValues ) {
    super( elementLocation, containingBlock );
    _controlValue = controlValue;
    // Array length is the control value's values plus the additional values; for example 2 + 1
    // gives 3. controlValue and additionalValues must not be null.
    _accessedValues = new ISimpleExpression[_controlValue.getValues().length + additionalValues.size()];
    int i;
    // The index i is kept after this loop so the additional values follow the control values
    // without a gap.
    for( i = 0; i < _controlValue.getValues().length; i++ ) {
      _accessedValues[i] = _controlValue.getValues()[i];
    }
    for( ISimpleExpression expr : additionalValues ) {
      _accessedValues[i++] = expr;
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
  public final ISimpleExpression getControlValue() {
    return _controlValue;
  }

  @Override
  public final ISimpleExpression[] getAccessedValues() {
    return _accessedValues;
  }

  @Override
  public final IControlFlowElement getCfgElement() {
    // Assert is not a path element's own CFG node, so this call always throws.
    throw new UnsupportedOperationException();
  }

  @Override
  public IModelGeneralType[] getThrownTypes() {
    return IModelGeneralType.EMPTY;
  }

}
