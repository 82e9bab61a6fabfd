package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;

/**
 * Definition of local variable.
 */
public class Definition extends AbstractDefinition implements ISimpleAssignment {
  private static final long serialVersionUID = 1L;

  private final ILValue _definedVariable;

  /**
   * Creates new local variable definition.
   * 
   * @param elementLocation - source location of this element or <code>null</code> for implicit statement
   * @param leftValue - variable defined by this definition
   * @param expression - expression that defines the left value
   * @param containingBlock - changeable block containing this element 
   */
  public Definition( SourceLocation elementLocation,
                     ILValue leftValue,
                     IExpression expression,
                     boolean bIsDeclaration,
                     boolean bIsDefaultDefinition,
                     ChangeableBlock containingBlock ) {
    super( elementLocation, expression, bIsDeclaration, bIsDefaultDefinition, containingBlock );
    // The left value is stored without a null check.
    _definedVariable = leftValue;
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
  public ILValue getDefinedVariable() {
    return _definedVariable;
  }

  @Override
  public ILValue[] getDefinedVariables() {
    // A new one-element array is built on each call, so changing it does not affect this
    // definition.
    return new ILValue[] { _definedVariable };
  }
}
