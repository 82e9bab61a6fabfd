package com.ellelia.xtest.flowanalysis.api.cfg.expr;



import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Type test expression: one value operand checked against the type operand.
 */
public class InstanceofOperatorExpression extends TypeOperatorExpression {

  private static final long serialVersionUID = 1L;

  /**
   * A dot net counterpart of the operator name.
   */
  private static final String _DOTNET_OPERATOR_NAME = "is";

  /**
   * Creates a new instance.
   *
   * @param reader A processor for restoring data from the model.
   */
  public InstanceofOperatorExpression( ICfgReadProcessor reader ) {
    // All the data is held by the base class, matching processExpression, which writes nothing
    // extra.
    super(reader);
  }

  /**
   * Creates a new instance.
   *
   * @param valueOperand The source operand (value operand)
   * @param type The operator of the type guard (type operand)
   */
  public InstanceofOperatorExpression( ISimpleExpression valueOperand, IModelGeneralType type ) {
    // Always exactly one value operand, which toString relies on.
    super(Operator.INSTANCEOF, new ISimpleExpression[]{valueOperand}, type);
  }

  /**
   * Returns a string representation of the object - the value operand, the name of the operator
   * and the name of the type operand.
   */
  @Override
  public String toString() {
    // Prints the dialect-specific operator, for example "x is T" for dotnet and "x instanceof T"
    // otherwise.
    return getValues()[0].toString() + ' ' + getOperatorName() + ' ' + getTypeOperand().getName();
  }

  //
  // From SimpleExpression
  //

  @Override
  public void processExpression( ICfgProcessor writer ) {
    // Adds no fields, so the data written is the same as for the base class.
    super.processExpression(writer);
  }

  /**
   * Returns operator name respective to used dialect - <code>is</code> for Dotnet, another way
   * <code>instanceof</code> string
   */
  public String getOperatorName() {
    // The dialect comes from the type operand, not from the value operand.
    String operatorName;
    // Compares the literal id, with the constant first, so a null id falls through to instanceof;
    // only the exact id "dotnet" selects "is".
    if( "dotnet".equals(getTypeOperand().getLanguageDialect().getId()) ) {
      operatorName = _DOTNET_OPERATOR_NAME;
    } else {
      // Uses the operator's own text for every dialect other than dotnet.
      operatorName = Operator.INSTANCEOF.toString();
    }
    return operatorName;
  }

  /*
   * (non-Javadoc)
   *
   * @NoSubclassing Only concrete implementations of the ISimpleExpression interface can invoke
   * correct methods of the visitor.
   */
  public void accept( IExpressionVisitor visitor ) {
    // The overload chosen is the one for InstanceofOperatorExpression, so type tests are told
    // apart from other type operators.
    visitor.visit(this);
  }

}
