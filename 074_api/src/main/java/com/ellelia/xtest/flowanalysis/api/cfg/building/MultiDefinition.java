/*
 * Control-flow element for one definition that assigns several variables from a single expression.
 * It keeps the defined lvalues itself and passes the location, expression, declaration and default
 * flags, and containing block to the base class. It dispatches to both CFG visitors and
 * path-element visitors, so the same node can serve in a graph walk and in a path.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.IMultiDefinitionCfe;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ILValue;
import com.ellelia.xtest.flowanalysis.api.path.IPathElementVisitor;

/**
 * Multiple variables definition
 */
public class MultiDefinition extends AbstractDefinition implements IMultiDefinitionCfe {

  private static final long serialVersionUID = 1L;
  private final ILValue[] _definedVariables;

  protected MultiDefinition(SourceLocation elementLocation,
                            ILValue[] definedVariables,
                            IExpression expression,
                            boolean isDeclaration,
                            boolean isDefaultDefinition,
                            ChangeableBlock containingBlock) {
    super(elementLocation, expression, isDeclaration, isDefaultDefinition, containingBlock);
    // The array is stored as given, and getDefinedVariables returns that same reference.
    _definedVariables = definedVariables;
  }

  @Override
  public void accept(ICfgElementVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public ILValue[] getDefinedVariables() {
    return _definedVariables;
  }

  @Override
  public void accept(IPathElementVisitor visitor) {
    visitor.visit(this);
  }
}
