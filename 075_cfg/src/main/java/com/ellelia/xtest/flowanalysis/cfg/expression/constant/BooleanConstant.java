package com.ellelia.xtest.flowanalysis.cfg.expression.constant;

import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Boolean expression constant.
 * <ul>
 * <li> Operator "true"
 * <li> Operator "false"
 * </ul>
 */
public class BooleanConstant extends PrimitiveConstant {

  private static final long serialVersionUID = 1L;

  /**
   * Creates boolean constant from {@link ICfgReadProcessor}.
   */
  public BooleanConstant(ICfgReadProcessor reader_r) {
    // The value is read here and passed up, so the super constructor reads type, name and
    // expression after it; the read order must match the write order in processExpression only if
    // the reader is positional.
    super(reader_r, Boolean.valueOf(reader_r.readBoolean(_VALUE)));
  }

  private BooleanConstant(IModelGeneralType type, Object value, String sName) {
    super(type, value, sName);
  }

  private BooleanConstant(IModelGeneralType type,
                          boolean bValue,
                          String sName,
                          String sExpression) {
    super(type, Boolean.valueOf(bValue), sName, sExpression);
  }

  /**
   * Gets expression value.
   * 
   * @return value of this expression.
   */
  public boolean getValue() {
    return ((Boolean)getValueObject()).booleanValue();
  }

  /** {@inheritDoc} */
  @Override
  public PrimitiveConstant negate() {
    // Negation goes through the cache, so negating a plain true constant returns the shared false
    // instance for the same type; name and expression are dropped.
    return BooleanConstant.get(getType(), !getValue());
  }

  /** {@inheritDoc} */
  @Override
  public boolean isTrue() {
    return getValue();
  }

  /**
   * Gets boolean constant for specific type and boolean value.
   * 
   * @param type type of constant.
   * @param value boolean value for constant.
   */
  public static BooleanConstant get(IModelGeneralType type, boolean value) {
    // Both name and expression are null here, so the result is always the cached instance for this
    // type and value.
    return get(new BooleanConstant(type, value, null, null));
  }

  /**
   * Gets boolean constant. If name or expression is not <tt>null</tt> then the constant is not
   * taken from or put into the cache.
   * 
   * @param type Type of result
   * @param value Boolean value.
   * @param sName Name of result operator.
   * @param sExpression Its value is used as string presentation of constant.
   */
  public static BooleanConstant get(IModelGeneralType type,
                                    boolean value,
                                    String sName,
                                    String sExpression) {
    return get(new BooleanConstant(type, value, sName, sExpression));
  }

  /**
   * Gets boolean constant name constant.
   * 
   * @param type Type of constant.
   * @param value Boolean value.
   * @param sName Name of result operator.
   */
  public static BooleanConstant get(IModelGeneralType type, boolean value, String sName) {
    // A non-null name keeps this instance out of the cache; with a null name it is unified like
    // the two-argument form.
    return get(new BooleanConstant(type, Boolean.valueOf(value), sName));
  }

  /**
   * Clear cache. This method is designed to regenerate data in a database. Never use this
   * method in normal usage of CFG.
   */
  public static synchronized void clearCache() {
    _BOOLEAN_CONSTANTS.clear();
  }

  /** {@inheritDoc} */
  @Override
  public PrimitiveConstant cast(IModelGeneralType type) {
    return UConstant.getLogicalConstant(type, getValue());
  }

  /** Replaces a deserialized instance with the unified one. */
  @SuppressWarnings("exports")
  protected Object readResolve() {
    // Deserialized copies are swapped for the cached instance so identity comparison keeps working
    // after reading; named constants come back as they are.
    return get(this);
  }

  @Override
  public void processExpression(ICfgProcessor writer_r) {
    super.processExpression(writer_r);
    // The base writes type, name and expression first; the value is appended last under its own
    // key.
    writer_r.processBoolean(getValue(), _VALUE);
  }

  /**
   * Default object unification.
   * 
   * @param constant_r constant to unify.
   * @return Unified object.
   */
  public static BooleanConstant get(BooleanConstant constant_r) {
    // Only unnamed constants without an expression are shared, because equals compares name and
    // expression and named ones would otherwise fill the cache.
    if (constant_r.getName() == null && constant_r.getExpression() == null) {
      // putIfAbsent makes unification atomic, so two threads creating the same constant both get
      // the first stored instance.
      BooleanConstant result = _BOOLEAN_CONSTANTS.putIfAbsent(constant_r, constant_r);
      return (result == null) ? constant_r : result;
    }
    return constant_r;
  }

  /** {@inheritDoc} */
  @Override
  public void accept(IExpressionVisitor visitor_r) {
    visitor_r.visit(this);
  }

  /** Cache of boolean expression constants. */
  private static final ConcurrentHashMap<BooleanConstant, BooleanConstant> _BOOLEAN_CONSTANTS = new ConcurrentHashMap<BooleanConstant, BooleanConstant>();
  /** Serialization key. */
  private static final String _VALUE = "value";

}
