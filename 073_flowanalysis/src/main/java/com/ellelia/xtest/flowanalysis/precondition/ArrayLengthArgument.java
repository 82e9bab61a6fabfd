/*
 * Stands for array.length over one child argument, with its own model type. ArgumentEvaluator may
 * replace it with a known dimension length. Its strings are built by joining the child's string
 * with a suffix and are pooled.
 */
package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.common.cache.GlobalObjectPools;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ArrayLengthArgument extends AbstractSingleValueArgument {

  /**
   * The array whose length is taken. It is replaced in place by ArgumentEvaluator when no length
   * is known.
   */
  private IArgument _array;
  private IModelGeneralType _type;

  public ArrayLengthArgument( IArgument array, IModelGeneralType type ) {
    _array = array;
    _type = type;
  }

  public IArgument getArray() {
    return _array;
  }

  public void setArray( IArgument array ) {
    _array = array;
  }

  @Override
  public IArgument copy() {
    // Copies the array child deeply but shares the type.
    return new ArrayLengthArgument( _array.copy(), _type );
  }
  @Override
  public List<IArgument> getRelatedLArguments() {
    List<IArgument> arguments = new ArrayList<IArgument>();
    arguments.add( _array );
    return arguments;
  }

  @Override
  public List<ILValue> getRelatedLValues() {
    // Returns the child's list directly, not a new one.
    return _array.getRelatedLValues();
  }

  @Override
  public boolean presentationIsCorrect() {
    return _array.presentationIsCorrect();
  }

  @Override
  public String getPresentation() {
    StringBuilder sb = new StringBuilder();
    sb.append( _array.getPresentation() );
    sb.append(".");
    sb.append( "length" );
    // For example, child "a" gives "a.length".
    return GlobalObjectPools.INSTANCE.strings().get( sb.toString() );
  }

  @Override
  public String getKind() throws PreconditionException {
    // Child kind "Local" would give "Local.Length".
    return createMessage( _array.getKind(), "Length", "." );
  }

  @Override
  public IModelGeneralType getType() {
    return _type;
  }

  @Override
  public String getVariableDescriptionType() throws PreconditionException {
    // Joins the array's description type and this node's own type with '|'.
    return createMessage( UArgumentType.getVariableDescriptionType( _array ),
      getThisArgumentDescriptionType(), "|" );
  }

  @Override
  public String getSignature() throws PreconditionException {
    // The signature uses '|' where getKind uses '.', so child signature "s" gives "s|Length".
    return createMessage( _array.getSignature(), "Length", "|" );
  }
  
  private String createMessage( String sArray, String sLength, String separator ){
    StringBuilder result = new StringBuilder();
    result.append( sArray );
    result.append( separator );
    result.append( sLength );
    return GlobalObjectPools.INSTANCE.strings().get( result.toString() );
  }


  @Override
  public int hashCode() {
    // The constant 1 is mixed in with the child, so a length hashes apart from its array alone.
    // Only the child is compared in equals, so the type takes no part.
    return Objects.hash( _array, 1 );
  }

  @Override
  public boolean equals( Object obj ) {
    if( !(obj instanceof ArrayLengthArgument ) ) {
      return false;
    }
    ArrayLengthArgument other = (ArrayLengthArgument)obj;
    return other._array.equals( _array );
  }
}
