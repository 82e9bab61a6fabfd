package com.ellelia.xtest.flowanalysis.analyser.symbolic.facts;

import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Fact which is based on type expression.
 */
public abstract class TypeExpressionFact extends Formula {

  private final IModelGeneralType _typeOperand;

  protected TypeExpressionFact( UnknownValue leftHandSide, IModelGeneralType typeOperand ) {
    // The type operand is fixed at construction and never changes.
    super( leftHandSide );
    _typeOperand = typeOperand;
  }

  /**
   * Gets type operand.
   *
   * @return Type operand.
   */
  public final IModelGeneralType getTypeOperand() {
    return _typeOperand;
  }

}
