/*
 * Base for arguments that wrap one inner variable description with a unary operator. Kind,
 * correctness, containment, description type and collected descriptions all delegate to the inner
 * argument. Presentation and name prefix the operator's text. Subclasses supply only
 * getUnaryOperator, which equality and hashing also use, so the same inner argument under
 * different operators compares unequal.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.unary;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;

import java.util.Objects;
import java.util.Set;

public abstract class UnaryOperatorArgument extends VariableDescriptionArgument {

  /**
   * The argument on which the unary operator is called.
   */
  protected VariableDescriptionArgument _argument;

  /**
   * Constructor
   * @param argument is inner argument
   */
  public UnaryOperatorArgument( VariableDescriptionArgument argument ) {
    _argument = argument;
  }

  /**
   * @return unary operator.
   */
  protected abstract UnaryOperator getUnaryOperator();

  @Override
  public String getKind() {

    return _argument.getKind();
  }

  /**
   * @return inner argument
   */
  public VariableDescriptionArgument getArgument() {
    return _argument;
  }

  /**
   * Changes the hash code, since hashCode depends on the inner argument.
   */
  public void setArgument( VariableDescriptionArgument argument ) {
    _argument = argument;
  }

  @Override
  public String getPresentation() {
    StringBuilder sb = new StringBuilder();
    // The operator text comes first, with no separator. For example, if MINUS prints as "-" and
    // the inner presentation is "x", the result is "-x".
    sb.append( getUnaryOperator().toString() );
    sb.append( _argument.getPresentation() );
    return sb.toString();
  }

  @Override
  public String getName() {
    return getPresentation();
  }

  @Override
  public boolean isCorrect() {
    return _argument.isCorrect();
  }

  @Override
  public boolean contains( Argument argument, boolean bConsiderParameters ) {
    // True when the searched argument is the direct inner argument or lies deeper inside it.
    return _argument.equals( argument ) || _argument.contains( argument, bConsiderParameters );
  }

  @Override
  public boolean contains( ILValue value ) {
    return _argument.contains( value );
  }

  @Override
  public String getVariableDescriptionType() {
    return _argument.getVariableDescriptionType();
  }

  @Override
  public Set<VariableDescriptionArgument> collectVarDescArguments() {
    return _argument.collectVarDescArguments();
  }

  @Override
  public int hashCode() {
    return Objects.hash( _argument, getUnaryOperator() );
  }

  @Override
  public boolean equals( Object obj ) {
    // A null argument fails the instanceof check and returns false. Different subclasses are told
    // apart by the operator comparison below.
    if( !(obj instanceof UnaryOperatorArgument) ) {
      return false;
    }
    UnaryOperatorArgument other = (UnaryOperatorArgument)obj;
    return other._argument.equals( _argument ) && Objects.equals( other.getUnaryOperator(), getUnaryOperator() );
  }
}
