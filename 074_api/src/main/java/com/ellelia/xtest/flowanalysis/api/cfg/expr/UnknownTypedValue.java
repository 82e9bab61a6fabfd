package com.ellelia.xtest.flowanalysis.api.cfg.expr;




import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;

/**
 * {@link UnknownTypedValue} is similar to {@link UnknownValue} - only its ID is determined by the name of its
 * {@link ITyped#getType()} type.
 */
public class UnknownTypedValue extends Value implements ITyped
  {

  /**
   * Only the type is read back; any extra values given at construction are not restored, so
   * getValues then yields just this value.
   */
  public UnknownTypedValue( ICfgReadProcessor reader )
    {
    _type = reader.readModel( _TYPE );
    // This value always sits at index 0 of its own values array.
    _values = new ISimpleExpression[] { this };
    }

  public UnknownTypedValue( IModelGeneralType type )
    {
    // With no extra values, getValues returns a one-element array holding only this value.
    this( type, USimpleExpression.EMPTY );
    }

  /**
   * Copies the given values after this one, so for values [a, b] getValues returns [this, a, b].
   */
  public UnknownTypedValue( IModelGeneralType type, ISimpleExpression[] values )
    {
    // The model id is stored rather than the model, and getType resolves it again on every call.
    _type = ModelIdFactory.getModelIdentifier( type );
    // One extra slot is needed for this value at index 0, so an empty input still gives length 1.
    _values = new ISimpleExpression[values.length + 1];
    _values[0] = this;
    for( int i = 1; i < _values.length; ++i )
      {
      _values[i] = values[i - 1];
      }
    }

  @Override
  public ISimpleExpression[] getValues()
    {
    if( _values == null )
      {
      // Falls back to the superclass when no array was built.
      return super.getValues();
      }
    return _values;
    }

  @Override
  public void accept( IExpressionVisitor visitor )
    {
    visitor.visit( this );
    }

  @Override
  public boolean equalValue( Value value )
    {
    // Relies on equals, which is not overridden here, so two instances with the same type are not
    // equal values even though they share an ID.
    return this.equals( value );
    }

  @Override
  public int getId()
    {
    // The ID comes from the type name's hash, so values of the same type share an ID and unrelated
    // names may collide.
    return getType().getName().hashCode();
    }

  @Override
  public final IModelGeneralType getType()
    {
    return _type.getModel();
    }

  @Override
  public String toString()
    {
    // The identity hash is printed because instances of the same type share the same id.
    return "Unknown Typed Value hc:" + hashCode() + ", id:" + getId() + ", type:" + getType();
    }

  @Override
  public void processExpression( ICfgProcessor writer )
    {
    // Writes only the type under the "type" key; this must match what the reading constructor
    // reads.
    writer.processModelId( _type, _TYPE );
    }

  // PRIVATE FIELDS

  private final IModelId<IModelGeneralType> _type;

  /**
   * Element 0 is always this instance, so the array refers back to its owner.
   */
  private final ISimpleExpression[] _values;

  // serialized field keys

  private static final String _TYPE = "type";
  private static final long serialVersionUID = 1L;

  }
