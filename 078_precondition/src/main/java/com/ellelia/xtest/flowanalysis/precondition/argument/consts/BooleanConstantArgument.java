/*
 * Wraps a boolean constant from the expression model as an argument whose type comes from that
 * constant and whose presentation is true or false.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.consts;

import com.ellelia.xtest.flowanalysis.cfg.expression.constant.BooleanConstant;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;

import java.util.IdentityHashMap;

/**
 * Class represents Boolean constant arguments
 */
public class BooleanConstantArgument extends ConstArgument {

  private BooleanConstant _constant;

  public BooleanConstantArgument( BooleanConstant constant ) {
    super( constant.getType() );
    _constant = constant;
  }

  public boolean getValue() {
    return _constant.getValue();
  }

  @Override
  public BooleanConstantArgument createCloneObject( IdentityHashMap clones ) {
    // Constants are shared, not copied: deep cloning maps this argument to itself.
    return this;
  }

  @Override
  public String getKind() {
    return "BooleanConstant";
  }

  @Override
  public String getPresentation() {
    // ConstArgument.getName returns this text too, so the name is the same true or false.
    return Boolean.toString( _constant.getValue() );
  }
  
  @Override
  public void accept( IArgumentVisitor visitor ) {
    visitor.visitBooleanConstantArgument( this );
  }

  @Override
  public int hashCode() {
    // Hash and equality both delegate to the wrapped constant, so two wrappers of equal constants
    // are equal.
    return _constant.hashCode();
  }

  @Override
  public boolean equals( Object obj ) {
    if ( !( obj instanceof BooleanConstantArgument ) ) {
      return false;
    }
    
    final BooleanConstantArgument other = (BooleanConstantArgument)obj;
    return other._constant.equals( _constant );
  }
}
