package com.ellelia.xtest.flowanalysis.precondition.argument;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.IdentityHashMap;

/**
 * Represents argument which contains reference to this object.
 */
public class ThisReferenceArgument extends VariableArgument {
  
  /** ThisReference expression. */
  private ThisReference _thisReference;
  
  public ThisReferenceArgument(ThisReference thisReference) {
    // Like a simple lvalue, this is a leaf; equality, hash and containment use only the wrapped
    // reference.
    _thisReference = thisReference;
  }
  
  @Override
  public VariableArgument createCloneObject( IdentityHashMap clones ) {
    // Shared rather than copied when cloning, so this object must stay immutable.
    return this;
  }

  /**
   * @return constant "this"
   */
  @Override
  public String getKind() {
    return "this";
  }

  /**
   * @return type of argument
   */
  @Override
  public IModelGeneralType getType() {
    return _thisReference.getType();
  }

  @Override
  public String getVariableDescriptionType() {
    // Throws if the reference has no type, since getName is called on the result directly.
    return getType().getName();
  }

  /**
   * @return name of argument
   */
  @Override
  public String getName() {
    return _thisReference.getName();
  }

  /**
   * @return signature of argument
   */
  @Override
  public String getSignature() {
    return "this";
  }

  /**
   * @return correctness of this reference argument - it is always correct.
   */
  @Override
  public boolean isCorrect() {
    // Unlike other arguments, no type or presentation check is done here.
    return true;
  }

  /**
   * @return always false - this argument does not contains other arguments
   */
  @Override
  public boolean contains( Argument argument, boolean bConsiderParameters ) {
    return false;
  }

  /**
   * Return true if this argument contain value.
   * 
   * @param value a value to check
   * @return true if this argument contains value
   */
  @Override
  public boolean contains( ILValue value ) {
    // Only the same this-reference expression counts as contained.
    return value.equals( _thisReference );
  }

  public void accept( IArgumentVisitor visitor ) {
    visitor.visitThisReferenceArgument( this );
  }
  
  /**
   * Returns a hash code value for this value.
   * @return  a hash code value for this object.
   */
  public int hashCode(){
    return _thisReference.hashCode();
  }
  
  /**
   * Return true if this object is equal to obj.
   * 
   * @param obj object to compare.
   * @return true if current object is equal to specified parameter
   */
  public boolean equals(Object obj){
    if( !(obj instanceof ThisReferenceArgument) ){
      return false;
    }
    
    ThisReferenceArgument other = (ThisReferenceArgument)obj;
    
    return other._thisReference.equals( _thisReference );
  }
}
