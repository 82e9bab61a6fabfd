/*
 * Base for flow elements that define a value. It holds the defining expression and reports that
 * expression's simple values as both the defining and the accessed values. At construction it adds
 * declaration and default-definition flag bits. It acts as its own path element and graph element,
 * and reports no thrown types.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IDefinition;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.UCfeFlags;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.path.IPathElement;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * A definition
 */
public abstract class AbstractDefinition
  extends SimpleFlowElement
  implements IDefinition, IPathElement
{
  private static final long serialVersionUID = 1;
  
  private IExpression _definingExpression;
  
  protected AbstractDefinition(SourceLocation elementLocation,
                               IExpression expression,
                               boolean bIsDeclaration,
                               boolean bIsDefaultDefinition,
                               ChangeableBlock containingBlock)
  {
    super(elementLocation, containingBlock);

    _definingExpression = expression;

    // Starts from the flags the superclass constructor already set and ORs in the new bits, so
    // earlier bits are kept. With both booleans true, DECLARATION and DEFAULT_DEFINITION are both
    // stored by the single setFlags call.
    long flags = getFlags();
    if (bIsDeclaration) {
      // declaration flag
      flags |= UCfeFlags.DECLARATION;
    }
    if (bIsDefaultDefinition) {
      // default definition flag
      flags |= UCfeFlags.DEFAULT_DEFINITION;
    }
    setFlags(flags);
  }
  
  @Override
  public IExpression getDefiningExpression() {
    return _definingExpression;
  }

  @Override
  public ISimpleExpression[] getDefiningValues() {
    // Returns the same values as getAccessedValues. For a definition the values read and the
    // values defined coincide, but only this getter can be overridden.
    return _definingExpression.getValues();
  }

  @Override
  public final ISimpleExpression[] getAccessedValues() {
    return _definingExpression.getValues();
  }

  /**
   * Both value getters read this field on every call, so they reflect a replaced expression at
   * once.
   */
  public void setDefiningExpression(IExpression expression) {
    _definingExpression = expression;
  }
  
  @Override
  public final IModelGeneralType[] getThrownTypes() {
    return IModelGeneralType.EMPTY;
  }
  
  @Override
  public IControlFlowElement getCfgElement() {
    return this;
  }
}
