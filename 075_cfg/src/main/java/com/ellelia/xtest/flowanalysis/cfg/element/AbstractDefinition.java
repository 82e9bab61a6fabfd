package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Abstract implementation of definition statement.
 * 
 * Not part of public cfg API!
 */
public abstract class AbstractDefinition extends SimpleFlowElement implements IDefinition, IPathElement {
  private static final long serialVersionUID = 1L;
  private IExpression _definingExpression;

  /**
   * Creates new definition.
   * 
   * @param elementLocation - source location of this element and <code>null</code> for implicit statement
   * @param expression - definition of the defined variables
   */
  protected AbstractDefinition( SourceLocation elementLocation,
                                IExpression expression,
                                boolean bIsDeclaration,
                                boolean bIsDefaultDefinition,
                                ChangeableBlock containingBlock ) {
    super( elementLocation, containingBlock );
    _definingExpression = expression;

    // Starts from the flags the superclass already set, so bits set there are kept.
    long flags = getFlags();
    // 0x80 marks declarations, 0x100 marks default definitions
    if( bIsDeclaration ) {
      // Both bits can be set together, giving 0x180 for a declaration that is also a default
      // definition.
      flags |= UCfeFlags.DECLARATION;
    }
    if( bIsDefaultDefinition ) {
      flags |= UCfeFlags.DEFAULT_DEFINITION;
    }
    setFlags( flags );
  }

  @Override
  public IExpression getDefiningExpression() {
    return _definingExpression;
  }

  @Override
  public ISimpleExpression[] getDefiningValues() {
    // Fails with a NullPointerException if no defining expression was given.
    return _definingExpression.getValues();
  }

  @Override
  public final ISimpleExpression[] getAccessedValues() {
    // Accessed and defining values are the same array from the defining expression.
    return _definingExpression.getValues();
  }

  /**
   * Sets expression that defines the variables.
   *
   * @param expression - expression that defines the variables
   */
  public void setDefiningExpression( IExpression expression ) {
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
