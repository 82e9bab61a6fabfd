package com.ellelia.xtest.flowanalysis.api.cfg.expr;




import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;

/**
 * A base class for expressions applying operators on a type within an operation.
 *
 */
public class TypeOperatorExpression extends OperatorExpression {

  private static final long serialVersionUID = 1L;

  /**
   * Identifier of the model type object.
   */
  private final IModelId<IModelGeneralType> _type;

  /**
   * Key describing the object type in the model.
   */
  private static final String _TYPE = "type";

  /**
   * Creates a new instance.
   *
   * @param reader A processor for restoring data from the model.
   */
  public TypeOperatorExpression( ICfgReadProcessor reader ) {
    // The operator and its value operands are restored by the superclass before the type.
    super(reader);
    // Restored after the operator expression fields, mirroring the write order in
    // processExpression.
    _type = reader.readModel(_TYPE);
  }

  /**
   * Creates a new instance.
   *
   * @param operator Operator relation between the value operands and the type operand.
   * @param aValueOperands The value operands specific for the given type of operator.
   * @param type The type operand specific for the given type of operator.
   */
  public TypeOperatorExpression( Operator operator,
                                 ISimpleExpression[] aValueOperands,
                                 IModelGeneralType type ) {
    // The operator and value operands go to the base class; only the type operand is kept here.
    super(operator, aValueOperands);
    // The type is turned into an identifier at construction; the model itself is not kept.
    _type = ModelIdFactory.getModelIdentifier(type);
  }

  /**
   * The type operand specific for a given type of operator.
   */
  public final IModelGeneralType getTypeOperand() {
    // Resolves the stored identifier each time it is called.
    return _type.getModel();
  }

  /**
   * Returns a string representation of the object - the name of the operator and type of the
   * operator.
   */
  @Override
  public String toString() {
    // Uses UModelGeneralType.getName where subclasses call getName directly on the model.
    return getOperator().toString() + '(' + UModelGeneralType.getName(_type.getModel()) + ')';
  }

  //
  // From SimpleExpression
  //

  @Override
  public void processExpression( ICfgProcessor writer ) {
    // Base fields come first, because the reading constructor calls super(reader) before it reads
    // the type.
    super.processExpression(writer);
    // Subclasses must write their own fields after this call, and their reading constructors must
    // read in the same order.
    writer.processModelId(_type, _TYPE);
  }

  /*
   * (non-Javadoc)
   *
   * @NoSubclassing Only concrete implementations of the ISimpleExpression interface can invoke
   * correct methods of the visitor.
   */
  public void accept( IExpressionVisitor visitor ) {
    // Concrete subclasses override this, so that their own visitor overload is chosen instead of
    // this one.
    visitor.visit(this);
  }
}
