package com.ellelia.xtest.flowanalysis.cfg.expression.constant;

import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * This is the base for constants of primitive types. Subclasses must supply negation, a truth test
 * and conversion to another primitive type.
 */
public abstract class PrimitiveConstant extends Constant {

  /**
   * Used when rebuilding a constant from serialized data; the value goes to Constant as given.
   */
  protected PrimitiveConstant(final ICfgReadProcessor reader, final Object value) {
    super(reader, value);
  }

  /**
   * Both named constructors forward their arguments unchanged; this one also carries an expression
   * string.
   */
  protected PrimitiveConstant(final IModelGeneralType type,
                              final Object value,
                              final String sName,
                              final String expression) {
    super(type, value, sName, expression);
  }

  protected PrimitiveConstant(final IModelGeneralType type, final Object value, final String name) {
    super(type, value, name);
  }

  /**
   * Gets opposite value of this constant.
   * 
   * @return Constant with negated value.
   */
  public abstract PrimitiveConstant negate();

  /**
   * Checks if this constant is true.
   * 
   * @return true if this constant is True, false otherwise.
   */
  public abstract boolean isTrue();

  /**
   * Gets constant value cast to another primitive type.
   * 
   * @param targetType Type for the new constant object.
   * @return Constant of requested type created from cast.
   */
  public abstract PrimitiveConstant cast(final IModelGeneralType targetType);

  /**
   * This adds nothing beyond the inherited serialization. Subclasses call it first and then write
   * their own fields.
   */
  public void processExpression(final ICfgProcessor writer) {
    super.processExpression(writer);
  }

  /**
   * Changing this breaks reading of instances serialized before the change; subclasses declare
   * their own.
   */
  private static final long serialVersionUID = 4269946276862195577L;
}
