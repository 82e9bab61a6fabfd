/*
 * A decimal constant for fixed point types that reuses all of DecimalConstant's arithmetic,
 * reading and caching. Overriding create keeps the results of arithmetic and createNamed in this
 * class.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.math.BigDecimal;

/**
 * Fixed point constant value
 */
public class FixedPointConstant extends DecimalConstant {

  private static final long serialVersionUID = 7227604148532298141L;

  public FixedPointConstant( ICfgReadProcessor reader ) {
    super( reader );
  }

  public FixedPointConstant( IModelGeneralType type, BigDecimal value, boolean bIsNamed ) {
    super( type, value, bIsNamed );
  }

  @Override
  public NumericConstant shiftLeft( IntegerConstant other ) {
    // All three shifts return null here instead of throwing as DecimalConstant does, so callers
    // must check the result.
    return null;
  }

  @Override
  public NumericConstant shiftRight( IntegerConstant other ) {
    return null;
  }

  @Override
  public NumericConstant shiftRightUnsigned( IntegerConstant other ) {
    return null;
  }

  @Override
  protected NumericConstant create( IModelGeneralType type, BigDecimal value, boolean isNamed ) {
    return new FixedPointConstant( type, value, isNamed );
  }

  @Override
  public void processExpression( ICfgProcessor writer ) {
    super.processExpression( writer );
  }
}
