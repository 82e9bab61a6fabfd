/*
 * Flow element for an assert statement, holding a control value and an accessed-values array built
 * once in the constructor. The array holds the control value's simple values followed by the
 * additional values in list order. It reports no thrown types and rejects getCfgElement.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.IAssert;
import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.path.IPathElementVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.List;

/**
 * Assert statement.
 */
public final class Assert
  extends SimpleFlowElement
  implements IAssert
{
  private static final long serialVersionUID = 1;

  private ISimpleExpression _controlValue = null;
  
  private final ISimpleExpression[] _accessedValues;

  public Assert( final SourceLocation      elementLocation,
                 final ISimpleExpression   controlValue,
                 final ChangeableBlock     containingBlock,
                 final List<ISimpleExpression> additionalValues )
  {
    super(elementLocation, containingBlock);

    _controlValue = controlValue;
    // Sized as the control value's value count plus the list size. Two control values and one
    // additional value give length 3, with the additional value at index 2.
    _accessedValues = new ISimpleExpression[_controlValue.getValues().length + additionalValues.size()];
    // Declared outside the first loop so the second loop goes on filling from the index where the
    // first stopped.
    int i;
    for( i = 0; i < _controlValue.getValues().length; i++ ) {
      _accessedValues[i] = _controlValue.getValues()[i];
    }

    for( ISimpleExpression expr : additionalValues ) {
      _accessedValues[i++] = expr;
    }
  }
  
  @Override
  public void accept( ICfgElementVisitor visitor ) {
    visitor.visit(this);
  }

  @Override
  public void accept( IPathElementVisitor visitor ) {
    visitor.visit(this);
  }

  @Override
	public final ISimpleExpression getControlValue(){
    return _controlValue;
  }

  @Override
  public final ISimpleExpression[] getAccessedValues() {
    // Returns the internal array itself, so callers share it with this element.
    return _accessedValues;
  }

  @Override
  public final IControlFlowElement getCfgElement() {
    throw new UnsupportedOperationException();
  }

  @Override
  public IModelGeneralType[] getThrownTypes() {
    return IModelGeneralType.EMPTY;
  }
  
}
