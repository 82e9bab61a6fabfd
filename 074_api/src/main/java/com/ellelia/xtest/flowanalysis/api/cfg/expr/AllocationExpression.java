package com.ellelia.xtest.flowanalysis.api.cfg.expr;





import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Object creation through the new operator, with a provider for initial field values.
 */
public class AllocationExpression extends TypeOperatorExpression {

  private static final long serialVersionUID = 1L;

  /**
   * Implementer of the IValueProvider interface.
   */
  private final IValueProvider _valueProvider;

  /**
   * Key describing the object value provider in the model.
   */
  private static final String _VALUE_PROVIDER = "valueProvider";

  /**
   * Creates a new instance.
   *
   * @param reader A processor for restoring data from the model.
   */
  public AllocationExpression( ICfgReadProcessor reader ) {
    // The superclass constructor consumes its entries from the reader first.
    super(reader);
    // Read after the inherited fields, matching the order processExpression writes them.
    _valueProvider = (IValueProvider)reader.readExpression(_VALUE_PROVIDER);
  }

  /**
   * Creates a new instance. Arguments: value type and IValueProvider.
   *
   * @param type The type of object being created (short name of type).
   * @param valueProvider An IValueProvider object providing sub-expressions representing the values
   *          that should be assigned to particular data fields when an object of this type is
   *          created.
   *
   * @see #AllocationExpression(IModelGeneralType, IValueProvider, ISimpleExpression[])
   */
  public AllocationExpression( IModelGeneralType type, IValueProvider valueProvider ) {
    // Passes no extra operands, so getValues() is empty for plain allocations.
    this(type, valueProvider, USimpleExpression.EMPTY);
  }

  /**
   * Creates a new instance.
   *
   * @param type The type of object being created (short name of type).
   * @param valueProvider An IValueProvider object providing sub-expressions representing the values
   *          that should be assigned to particular data fields when an object of this type is
   *          created.
   * @param aValues Additional expressions that are the arguments to the given operator.
   */
  protected AllocationExpression( IModelGeneralType type,
                                  IValueProvider valueProvider,
                                  ISimpleExpression[] aValues ) {
    // Subclasses use aValues for extra operands, such as array dimension lengths.
    super(Operator.NEW, aValues, type);
    // May be null; ArrayInitExpression passes null when no provider is given.
    _valueProvider = valueProvider;
  }

  /**
   * Returns a provider of values that should be assigned to particular data fields when an object of
   * this type is created.
   */
  public final IValueProvider getValueProvider() {
    // May return null when the instance was built with a null provider.
    return _valueProvider;
  }

  /**
   * Returns a string representation of the object - the name of the new operator and the name of
   * the
   * object type.
   */
  @Override
  public String toString() {
    // Prints only the operator and type; the value provider and any extra operands are left out.
    return Operator.NEW.toString() + ' ' + getTypeOperand().getName();
  }

  //
  // From SimpleExpression
  //

  @Override
  public void processExpression( ICfgProcessor writer ) {
    // Must stay first, because the reading constructor calls super(reader) before it reads the
    // provider.
    super.processExpression(writer);
    // Written after the type so readers can restore the fields in the same order.
    writer.processExpr(_valueProvider, _VALUE_PROVIDER);
  }

  /*
   * (non-Javadoc)
   *
   * @NoSubclassing Only concrete implementations of the ISimpleExpression interface can invoke
   * correct methods of the visitor.
   */
  public void accept( IExpressionVisitor visitor ) {
    // Subclasses that do not override this are dispatched to the visitor's AllocationExpression
    // method.
    visitor.visit(this);
  }
}
