package com.ellelia.xtest.flowanalysis.cfg.expression.constant;

import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.math.BigDecimal;

/**
 * Fixed point constant. This constant is used to represent all fixed point values.
 */
public class FixedPointConstant extends DecimalConstant {

  private static final long serialVersionUID = 7227604148532298141L;

  /**
   * Creates fixed point constant from {@link ICfgReadProcessor}.
   */
  public FixedPointConstant(ICfgReadProcessor reader_r) {
    super(reader_r);
  }

  /**
   * FixedPointConstant expression operator.
   * 
   * @param type_r Initial type of operator.
   * @param value_r Constant decimal value.
   */
  public FixedPointConstant(IModelGeneralType type_r, BigDecimal value_r) {
    super(type_r, value_r, null, null);
  }

  /** {@inheritDoc} */
  @Override
  public NumericConstant shiftLeft(IntegerConstant constant_r) {
    // Shifts are not defined for fixed point values and give null instead of throwing like the
    // decimal base.
    return null;
  }

  /** {@inheritDoc} */
  @Override
  public NumericConstant shiftRight(IntegerConstant constant_r) {
    return null;
  }

  /** {@inheritDoc} */
  @Override
  public NumericConstant shiftRightUnsigned(IntegerConstant constant_r) {
    return null;
  }

  /** {@inheritDoc} */
  @Override
  protected NumericConstant create(IModelGeneralType type_r, BigDecimal value_r) {
    // Overriding create keeps arithmetic results fixed point; unified lookups through the
    // inherited get still return whatever equal instance is cached.
    return new FixedPointConstant(type_r, value_r);
  }

  @Override
  public void processExpression(ICfgProcessor writer_r) {
    super.processExpression(writer_r);
  }

}
