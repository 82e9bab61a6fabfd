/*
 * Assignment step that stores one expression into a single left-hand variable. The expression,
 * declaration flag and default-definition flag go to the superclass. This class adds the target
 * and dispatches both visitor kinds to itself.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ILValue;
import com.ellelia.xtest.flowanalysis.api.path.IPathElementVisitor;

public class Definition extends AbstractDefinition implements ISimpleAssignment {

  private static final long serialVersionUID = 1L;

  /**
   * Fixed at construction; this definition writes exactly this one variable.
   */
  private final ILValue _definedVariable;

  /**
   * 
   * @param bIsDeclaration - we need this to signal that if it is a declaration of some field should not set new values for that field
   */
  public Definition( SourceLocation elementLocation, //
                     ILValue leftValue, //
                     IExpression expression, //
                     boolean bIsDeclaration, //
                     boolean bIsDefaultDefinition, //
                     ChangeableBlock containingBlock ) {
    // The superclass keeps the right-hand expression and both flags; this class only holds the
    // target.
    super(elementLocation, expression, bIsDeclaration, bIsDefaultDefinition, containingBlock);
    _definedVariable = leftValue;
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
  public ILValue getDefinedVariable() {
    return _definedVariable;
  }
  
  @Override
  public ILValue[] getDefinedVariables() {
    // A new one-element array is built on each call, so callers may change it without affecting
    // this element.
    return new ILValue[] {_definedVariable};
  }
}
