package com.ellelia.xtest.flowanalysis.api.cfg.expr;



import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.api.cfg.internal.ILValueVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;

//—————————————————————————————————————————————————————————————————————
/**
 * Represents access to the array field length
 */
//—————————————————————————————————————————————————————————————————————
public class ArrayLengthAccess extends SimpleExpression implements ITyped {
  /**
   * Bump this when the serialized fields change, since the reading constructor relies on the same
   * keys.
   */
  private static final long serialVersionUID = 1L;

  /** Expression representing array variable */
  private final ILValue _arrayVariable;
  /** Type of expression */
  private final IModelId<IModelGeneralType> _type;

  /** Map key for array variable. */
  private static final String _ARRAY = "array"; //$NON-NLS-1$
  /** Map key for type. */
  private static final String _TYPE = "type"; //$NON-NLS-1$

  /**
   * Read deserialization constructor.
   */
  public ArrayLengthAccess( ICfgReadProcessor reader )  {
    // Keys must match the ones used in processExpression for the round trip to work.
    _arrayVariable = (ILValue)reader.readExpression( _ARRAY );
    // The type is restored as a model identifier, the same form the other constructor builds from
    // the model.
    _type = reader.readModel( _TYPE );
  }

  //—————————————————————————————————————————————————————————————————————
  /**
   * Creates new ArrayLengthAccess object.
   * 
   * @param type expression type.
   * @param array array expression.
   */
  //—————————————————————————————————————————————————————————————————————
  public ArrayLengthAccess( IModelGeneralType type, ILValue array ) {
    // Only the identifier of the type is kept; getType resolves the model from it on each call.
    _type = ModelIdFactory.getModelIdentifier(type);
    // The array must not be null, since getId and visitParentLValues dereference it.
    _arrayVariable = array;
  }

  //—————————————————————————————————————————————————————————————————————
  // @see com.ellelia.xtest.flowanalysis.cfg.expression.ITyped#getType()
  @Override
  public final IModelGeneralType getType() {
    // The model is looked up through the identifier on every call rather than cached.
    return _type.getModel();
  }

  //—————————————————————————————————————————————————————————————————————
  // @see com.ellelia.xtest.flowanalysis.cfg.expression.IExpression#getId()
  @Override
  public int getId() {
    // Combines the type name hash with the array expression id via XOR, so two accesses on the
    // same array with the same type name share an id; for example a type name hash of 5 and an
    // array id of 3 give 6.
    return _type.getModel().getName().hashCode() ^ _arrayVariable.getId();
  }

  //—————————————————————————————————————————————————————————————————————
  /**
   * Gets array variable
   * 
   * @return array variable
   */
  //—————————————————————————————————————————————————————————————————————
  public final ILValue getArray() {
    return _arrayVariable;
  }

  //—————————————————————————————————————————————————————————————————————
  // @see com.ellelia.xtest.flowanalysis.cfg.expression.ILValue#visitParentLValues(com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor)
  @Override
  public void visitParentLValues( ILValueVisitor visitor ) {
    // Parent lvalues of a length access are all the lvalues of the array expression itself.
    _arrayVariable.visitAllLValues( visitor );
  }

  @Override
  public void accept( IExpressionVisitor visitor ) {
    // The overload chosen is the one for ArrayLengthAccess, picked from the static type of this.
    visitor.visit( this );
  }

  @Override
  public void processExpression( ICfgProcessor writer ) {
    // Writes the array under "array" and the type under "type", the keys the reading constructor
    // expects.
    writer.processExpr( _arrayVariable, _ARRAY );
    // The type is written after the array, the same order the reading constructor uses.
    writer.processModelId( _type, _TYPE );
  }
}
