package com.ellelia.xtest.flowanalysis.cfg.expression.constant;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;

/**
 * Simple constant type. Each constant can have defined value, type and name.
 */
public abstract class Constant extends Value implements ITyped {

  private static final long serialVersionUID = 1L;

  /**
   * Creates constant from {@link ICfgReadProcessor}.
   * 
   * @param reader_r constant reader.
   * @param value_r constant value.
   */
  protected Constant(ICfgReadProcessor reader_r, Object value_r) {
    _valueObject = value_r;
    _type = reader_r.readModel(_TYPE);
    _name = reader_r.readString(_NAME);
    _expression = reader_r.readString(_EXPRESSION);
  }

  /**
   * Constructs constant.
   * 
   * @param type_r Field type.
   * @param value_r Value represented by this operand.
   * @param sName_r Name of the constant.
   * @param sExpression_r if not null then its value will be used as string representation
   */
  protected Constant(IModelGeneralType type_r, Object value_r, String sName_r, String sExpression_r) {
    // The type is stored as a model identifier and resolved again on each getType call.
    _type = ModelIdFactory.getModelIdentifier(type_r);
    _valueObject = value_r;
    _name = sName_r;
    _expression = sExpression_r;
  }

  /**
   * Constructs constant.
   * 
   * @param type_r Field type.
   * @param value_r Value represented by this operand.
   */
  protected Constant(IModelGeneralType type_r, Object value_r, String sName_r) {
    _type = ModelIdFactory.getModelIdentifier(type_r);
    _valueObject = value_r;
    _name = sName_r;
    _expression = null;
  }

  /** {@inheritDoc}. */
  public final Object getValueObject() {
    return _valueObject;
  }

  /** {@inheritDoc}. */
  @Override
  public String toString() {
    // An explicit expression string overrides the default form, for example "(int)5".
    if (_expression != null) {
      return _expression;
    }
    return '(' + getType().getName() + ')' + getValueObject();
  }

  /** {@inheritDoc}. */
  @Override
  @SuppressWarnings("unchecked")
  public boolean equals(Object obj_r) {
    if (obj_r == this) {
      return true;
    }
    // Exact class equality keeps a CharConstant from equalling an IntegerConstant with the same
    // type and value.
    if (obj_r == null || obj_r.getClass() != getClass()) {
      return false;
    }
    Constant c = (Constant)obj_r;
    return _type.equals(c._type) && _valueObject.equals(c._valueObject) &&
           UObject.equals(_name, c._name) && UObject.equals(_expression, c._expression);
  }

  /** {@inheritDoc}. */
  @Override
  public int hashCode() {
    // The expression is left out of the hash; this stays consistent with equals, which is only
    // stricter.
    int hash = _type.hashCode() ^ _valueObject.hashCode();
    if (_name != null) {
      hash ^= _name.hashCode();
    }
    return hash;
  }

  /** {@inheritDoc} */
  @Override
  public int getId() {
    // The id derives from the value text only, so equal values of different types share an id.
    return _valueObject.toString().hashCode();
  }

  /** {@inheritDoc} */
  @Override
  public final IModelGeneralType getType() {
    return _type.getModel();
  }

  /** {@inheritDoc} */
  @Override
  public boolean equalValue(Value val_r) {
    // Numbers and booleans compare by mapping true to 1 and false to 0; the number is truncated by
    // intValue, so 1.7 equals true.
    if (this instanceof NumericConstant && val_r instanceof BooleanConstant) {
      return ((NumericConstant)this).getNumber().intValue() == (((BooleanConstant)val_r).isTrue() ? 1 : 0);
    }
    if (this instanceof BooleanConstant && val_r instanceof NumericConstant) {
      return ((NumericConstant)val_r).getNumber().intValue() == (((BooleanConstant)this).isTrue() ? 1 : 0);
    }
    // Otherwise values compare with equals on the stored objects, ignoring type and name.
    return (val_r instanceof Constant && _valueObject.equals(((Constant)val_r).getValueObject()));
  }

  /** {@inheritDoc} */
  @Override
  public Object getValueEqualityKey() {
    return _valueObject;
  }

  /**
   * Gets value expression name. If <tt>null</tt> then expression has not name, otherwise it is a
   * name described by user.
   * 
   * @return Constant name.
   */
  public final String getName() {
    return _name;
  }

  /** {@inheritDoc} */
  @Override
  public void processExpression(ICfgProcessor writer_r) {
    writer_r.processModelId(_type, _TYPE);
    writer_r.processString(_name, _NAME);
    writer_r.processString(_expression, _EXPRESSION);
  }

  /**
   * Gets the resource string representation of this expression.
   * 
   * @return null if expression was not set in constant creation.
   */
  public String getExpression() {
    return _expression;
  }

  /** Value of operator. */
  private final Object _valueObject;
  /**
   * Type of a constant.
   */
  private final IModelId<IModelGeneralType> _type;
  /**
   * Name of a constant.
   */
  private final String _name;

  private final String _expression;

  /** Serialization key. */
  private static final String _TYPE = "type";
  /** Serialization key. */
  private static final String _NAME = "name";
  /** Serialization key. */
  private static final String _EXPRESSION = "expression";

}
