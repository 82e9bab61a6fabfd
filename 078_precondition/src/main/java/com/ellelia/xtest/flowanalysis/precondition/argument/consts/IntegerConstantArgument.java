/*
 * Wraps an integer constant from the expression model as an argument, taking its type from the
 * constant; the value is kept as a BigInteger and shown in full.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.consts;

import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;

import java.math.BigInteger;
import java.util.IdentityHashMap;
import java.util.Objects;

/**
 * Class representing integer constant arguments
 */
public class IntegerConstantArgument extends ConstArgument {

  private IntegerConstant _constant;

  public IntegerConstantArgument( IntegerConstant constant ) {
    super( constant.getType() );
    _constant = constant;
  }

  public BigInteger getValue() {
    return _constant.getValue();
  }

  public int intValue() {
    // BigInteger.intValue keeps only the low 32 bits, so a value outside the int range wraps: for
    // example 2^32 + 5 yields 5.
    return _constant.getValue().intValue();
  }

  @Override
  public IntegerConstantArgument createCloneObject( IdentityHashMap clones ) {
    // The instance is reused instead of copied when an argument tree is deep cloned.
    return this;
  }

  @Override
  public String getKind() {
    return "IntegerConstant";
  }

  @Override
  public String getPresentation() {
    // The presentation shows the full constant value, as equality does.
    return _constant.getValue().toString();
  }
  
  @Override
  public void accept( IArgumentVisitor visitor ) {
    visitor.visitIntegerConstantArgument( this );
  }

  @Override
  public int hashCode() {
    // Hash and equality both depend only on the wrapped constant.
    return Objects.hashCode( _constant );
  }

  @Override
  public boolean equals( Object obj ) {
    if ( !( obj instanceof IntegerConstantArgument ) ) {
      return false;
    }
    IntegerConstantArgument other = (IntegerConstantArgument)obj;
    return other._constant.equals( _constant );
  }

}
