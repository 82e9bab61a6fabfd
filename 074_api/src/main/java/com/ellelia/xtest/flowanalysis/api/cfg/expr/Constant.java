/*
 * Holds the shared state of a typed constant used in control-flow expressions: a value object, a
 * type kept as a model identifier, a named flag, an optional name and an optional source
 * expression. Constructors take these directly or read them from an ICfgReadProcessor under the
 * keys that processExpression writes. The value itself always comes from the subclass. equals
 * compares the class and all five fields, while hashCode uses only type, value and name. getNamed
 * turns to the subclass's createNamed when the constant is unnamed.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;

/**
 * Base class for all constant values
 */
public abstract class Constant extends Value implements ITyped {

  private static final long serialVersionUID = 1L;

  /**
   * Must be non-null, because equals, hashCode, getId and equalValue call methods on it directly.
   */
  private final Object _valueObject;

  /**
   * Kept as a model identifier rather than the type itself; getType and toString resolve it
   * through getModel on each call.
   */
  private final IModelId<IModelGeneralType> _type;
  /**
   * Can be true while the name is null, since the boolean-flag constructor passes null for both
   * name and expression.
   */
  private final boolean _bIsNamed;
  private final String _name;
  /**
   * When set, toString returns it word for word instead of the typed value form.
   */
  private final String _expression;

  /**
   * Create copy of the <code>Constant</code> provided by <code>reader</code>.
   *
   * @param reader provides the <code>Constant</code>.
   */
  protected Constant( ICfgReadProcessor reader, Object value ) {
    // The value is supplied by the subclass, which reads it under its own key; only type, named
    // flag, name and expression are read here.
    _valueObject = value;
    _type = reader.readModel( _TYPE );
    _bIsNamed = reader.readBoolean( _IS_NAMED );
    _name = reader.readString( _NAME );
    _expression = reader.readString( _EXPRESSION );
  }

  /**
   * An unnamed Constant
   */
  protected Constant( IModelGeneralType type, Object value ) {
    // Here null matches the String-name overload, so this constant is unnamed and has no
    // expression.
    this( type, value, null );
  }

  /**
   * A constant with optional name constant
   */
  protected Constant( IModelGeneralType type,
                      Object value,
                      boolean bIsNamed ) {
    this( type, value, bIsNamed, null, null );
  }

  protected Constant( IModelGeneralType type,
                      Object value,
                      boolean bIsNamed,
                      String sName,
                      String expression ) {
    _type = ModelIdFactory.getModelIdentifier( type );
    _valueObject = value;
    _bIsNamed = bIsNamed;
    _name = sName;
    _expression = expression;
  }

  /**
   * A constant with name
   */
  protected Constant( IModelGeneralType type,
                      Object value,
                      String name ) {
    _type = ModelIdFactory.getModelIdentifier( type );
    _valueObject = value;
    // The constant is named exactly when a name is given; the expression is always null on this
    // path.
    _bIsNamed = (name != null);
    _name = name;
    _expression = null;
  }

  public final Object getValueObject() {
    return _valueObject;
  }

  /** Returns string representation of the object with type information */
  @Override
  public String toString() {
    if( _expression != null ) {
      return _expression;
    }
    // Example: a type whose model name is int and a value of 5 print as (int)5.
    return "(" + _type.getModel().getName() + ")" + getValueObject(); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /** Returns <code>true</code> if the objects are of the same type and have the same values and names */
  @Override
  public boolean equals( Object other ) {
    if( other == this ) {
      return true;
    }
    if( other == null || other.getClass() != getClass() ) {
      return false;
    }
    Constant constant = (Constant)other;
    // The class check above makes constants of different subclasses unequal even when their fields
    // match; values are compared with the value object's own equals.
    return _type.equals( constant._type ) &&
           _valueObject.equals( constant._valueObject ) &&
           _bIsNamed == constant._bIsNamed &&
           UObject.equals( _name, constant._name ) &&
           UObject.equals( _expression, constant._expression );
  }

  @Override
  public int hashCode() {
    // Only type, value and name go in; the named flag and expression are left out, which still
    // agrees with equals because equal objects share these three.
    int result = _type.hashCode() ^ _valueObject.hashCode();
    if( _name != null ) {
      result ^= _name.hashCode();
    }
    return result;
  }

  @Override
  public int getId() {
    // Built from the value's string form alone, so constants of different types that print the
    // same share an id.
    return getValueObject().toString().hashCode();
  }

  @Override
  public final IModelGeneralType getType() {
    return _type.getModel();
  }

  @Override
  public boolean equalValue( Value value ) {
    // Unless a subclass overrides this, a numeric constant matches a boolean when its int value is
    // 1 for true or 0 for false; for example 1 against true matches, 2 against true does not.
    if( this instanceof NumericConstant && value instanceof BooleanConstant ) {
      return ((NumericConstant)this).getNumber().intValue() == (((BooleanConstant)value).isTrue()? 1 : 0); 
    }
    if( this instanceof BooleanConstant && value instanceof NumericConstant ) {
      return ((NumericConstant)value).getNumber().intValue() == (((BooleanConstant)this).isTrue()? 1 : 0); 
    }
    // In every other case only the value objects are compared; type, name and expression are
    // ignored, unlike in equals.
    return value instanceof Constant && _valueObject.equals( ((Constant)value).getValueObject() );
  }
  
  @Override
  public Object getValueEqualityKey() {
    return _valueObject;
  }

  public final boolean isNamed() {
    return _bIsNamed;
  }

  public final String getName() {
    return _name;
  }

  public final Constant getNamed() {
    // A named constant is returned as is; otherwise the subclass builds a named copy.
    if( isNamed() ) {
      return this;
    }
    return createNamed();
  }

  protected abstract Constant createNamed();

  @Override
  public void processExpression( ICfgProcessor writer ) {
    // These keys match the ones read by the reader constructor; subclasses write their value after
    // calling this.
    writer.processModelId( _type, _TYPE );
    writer.processBoolean( _bIsNamed, _IS_NAMED );
    writer.processString( _name, _NAME );
    writer.processString( _expression, _EXPRESSION );
  }

  public String getExpression() {
    return _expression;
  }

  private static final String _TYPE = "type";
  private static final String _IS_NAMED = "isNamed";
  private static final String _NAME = "name";
  private static final String _EXPRESSION = "expression";
}
