/*
 * Stands for an array creation through its per-dimension length arguments. Slot 0 holds the
 * outermost dimension, which ArgumentEvaluator.getArrayLength relies on when resolving .length. It
 * can be printed with getPresentation, but every kind, signature, description and
 * wrapped-presentation request throws PreconditionException, and presentationIsCorrect reports
 * false.
 */
package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.common.cache.GlobalObjectPools;
import com.ellelia.xtest.flowanalysis.precondition.json.VariableDescription;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ArrayInitArgument extends AbstractBaseArgument {

  /**
   * One length argument per dimension. The array is stored as given, so the caller's array is
   * shared and setValue writes into it.
   */
  private IArgument[] _lengthValues;

  public ArrayInitArgument( IArgument[] lengthValues ) {
    _lengthValues = lengthValues;
  }

  public int getLength() {
    return _lengthValues.length;
  }

  /**
   * Valid indexes are 0 to getLength()-1. Others throw ArrayIndexOutOfBoundsException.
   */
  public IArgument get( int index ) {
    return _lengthValues[index];
  }

  public void setValue( IArgument argument, int index ) {
    _lengthValues[index] = argument;
  }

  @Override
  public IArgument copy() {
    IArgument[] copyOfValues = new IArgument[_lengthValues.length];
    for( int i = 0; i< _lengthValues.length; i++ ){
      // Each length is copied deeply, so the copy and the original can be evaluated independently.
      copyOfValues[i] = _lengthValues[i].copy();
    }
    return new ArrayInitArgument( copyOfValues );
  }

  @Override
  public List<ILValue> getRelatedLValues() {
    List<ILValue> relatedValues = new ArrayList<ILValue>();
    for( IArgument argument : _lengthValues ) {
      relatedValues.addAll( argument.getRelatedLValues() );
    }
    return relatedValues;
  }

  @Override
  public List<IArgument> getRelatedLArguments() {
    // Collects each length's own related arguments rather than the lengths themselves.
    List<IArgument> relatedArguments = new ArrayList<IArgument>();
    for( IArgument argument : _lengthValues ) {
      relatedArguments.addAll( argument.getRelatedLArguments() );
    }
    return relatedArguments;
  }

  @Override
  public String getPresentation() {
    StringBuilder sb = new StringBuilder();
    // For lengths n and m this yields "new [n][m]", with no type name.
    sb.append("new").append( " ");

    for( int i=0; i < _lengthValues.length; i++) {
      sb.append("[");
      sb.append(_lengthValues[i].getPresentation());
      sb.append("]");
    }
    return GlobalObjectPools.INSTANCE.strings().get( sb.toString() );
  }

  @Override
  public boolean presentationIsCorrect() {
    // Always false, telling callers this node cannot be rendered as a valid expression.
    return false;
  }

  @Override
  public String getKind() throws PreconditionException {
    throw new PreconditionException( "Unsuported operation. ArrayInitArgument is not presentable" );
  }

  @Override
  public Set<VariableDescription> getVariableDescriptions() throws PreconditionException {
    throw new PreconditionException( "Unsuported operation. ArrayInitArgument is not presentable" );
  }

  @Override
  public String getWrapedPresentation() throws PreconditionException {
    throw new PreconditionException( "Unsuported operation. ArrayInitArgument is not presentable" );
  }

  @Override
  public String getSignature() throws PreconditionException {
    throw new PreconditionException( "Unsuported operation. ArrayInitArgument is not presentable" );
  }

  @Override
  public int hashCode() {
    // Hashes and compares the length arrays through UObject, keeping equals and hashCode on the
    // same data.
    return UObject.hashCode( _lengthValues );
  }

  @Override
  public boolean equals( Object obj ) {
    if( !(obj instanceof ArrayInitArgument ) ) {
      return false;
    }
    ArrayInitArgument other = (ArrayInitArgument)obj;
    return UObject.equals( other._lengthValues, _lengthValues );
  }

}
