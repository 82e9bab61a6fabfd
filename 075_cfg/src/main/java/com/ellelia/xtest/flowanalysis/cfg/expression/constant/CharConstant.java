package com.ellelia.xtest.flowanalysis.cfg.expression.constant;

import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.math.BigInteger;

/**
 * Restricted set of integer constants used as char base class.
 */
public class CharConstant extends IntegerConstant {

  private static final long serialVersionUID = 1L;

  /**
   * Creates restricted integer constant from {@link ICfgReadProcessor}.
   */
  public CharConstant(ICfgReadProcessor reader_r) {
    super(reader_r);
  }

  /**
   * CharConstant constructor.
   * 
   * @param type IntegralType of this constant.
   * @param value Value of this constant.
   */
  public CharConstant(IModelGeneralType type, BigInteger value) {
    // The bIsNamed flag is ignored; name and expression are always null.
    this(type, value, false);
  }

  /**
   * CharConstant constructor.
   * 
   * @param type IntegralType of this constant.
   * @param value Value of this constant.
   */
  public CharConstant(IModelGeneralType type, BigInteger value, boolean bIsNamed) {
    // bIsNamed has no effect, so this constructor always builds an unnamed constant without an
    // expression.
    this(type, value, (String)null, (String)null);
  }

  /**
   * CharConstant constructor.
   * 
   * @param type IntegralType of this constant.
   * @param value Value of this constant.
   */
  public CharConstant(IModelGeneralType type, BigInteger value, String sName, String sExpression) {
    super(type, value, sName, sExpression);
  }

  /** {@inheritDoc} */
  @Override
  public void processExpression(ICfgProcessor writer_r) {
    // Adds nothing to the integer serialization; a char constant is written exactly like its
    // integer base.
    super.processExpression(writer_r);
  }

  /** {@inheritDoc} */
  @Override
  public void accept(IExpressionVisitor visitor_r) {
    visitor_r.visit(this);
  }

}
