package com.ellelia.xtest.flowanalysis.precondition.argument.array;

import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.Set;

/**
 * Array access used when the call-description output format is off; its texts are built from the
 * array and index arguments as "array[index]".
 */
public class ArrayElementAccessArgumentOld extends VariableArgument {
  /** Array, not access to this array. */
  private VariableDescriptionArgument _arrayArgument;
  /** Argument refers to index of array. */
  private Argument _indexArgument;
  /** Type of elements in array. */
  private IModelGeneralType _type;

  /**
   * Create ArrayElementAccessArgument.
   * 
   * @param arrayArgument argument which specifies array on which elements are accessed, but not array access on which elements are accessed
   * @param indexArgument argument which is a index of array element
   * @param type type of array elements
   */
  ArrayElementAccessArgumentOld(VariableDescriptionArgument arrayArgument, Argument indexArgument,
                                IModelGeneralType type) {
    _arrayArgument = arrayArgument;
    _indexArgument = indexArgument;
    _type = type;
  }

  /**
   * Return argument on which array elements are accessed, not array access on which elements are accessed.
   * 
   * @return argument on which array elements are accessed
   */
  public VariableDescriptionArgument getArrayArgument() {
    return _arrayArgument;
  }

  /**
   * Return argument which is a index of array element.
   * 
   * @return argument with array index
   */
  public Argument getIndexArgument() {
    return _indexArgument;
  }

  /**
   * Set argument on which array elements are accessed.
   * 
   * @param arrayArgument new array argument which specifies array on which elements are accessed, not
   *    array access on witch elements are accessed
   */
  public void setArrayArgument( VariableDescriptionArgument arrayArgument ) {
    _arrayArgument = arrayArgument;
  }

  /**
   * Set index argument.
   * 
   * @param indexArgument index argument of this Array access
   */
  public void setIndexArgument( Argument indexArgument ) {
    _indexArgument = indexArgument;
  }

  public VariableArgument createCloneObject(IdentityHashMap clones ) throws CloneNotSupportedException{
    return new  ArrayElementAccessArgumentOld( UDeepCloning.getClone( clones, _arrayArgument ),
                                               UDeepCloning.getClone( clones, _indexArgument ),
                                               _type);
  }
  
  public String getVariableDescriptionType() {
    // Assumes the array description ends in "[]". For example "int[][]" yields "int[]". A text
    // shorter than two characters throws.
    String arrayDescription = UArgument.getVarDescTypeWithParent( _arrayArgument );
    /* Element description type is the array description type without the trailing "[]". */
    return arrayDescription.substring( 0, arrayDescription.length() - 2 );
  }
  
  /**
   * Return type of array elements.
   * 
   * @return type of array elements
   */
  public IModelGeneralType getType() {
    return _type;
  }

  /**
   * Returns name of the array with parent followed by the index name in brackets.
   * 
   * @return name of this array access
   */
  public String getName() {
    // The array part uses its full parent chain, while the index uses only its own name.
    return  createMessage( UArgument.getNameWithParent( _arrayArgument ), UArgument.getName( _indexArgument ) );
  }

  /**
   * Returns general format of array access argument. Index is represented by its presentation and surrounded by array brackets. The 
   * example presentation would be f[i].v.
   * 
   * @return presentation of this array
   */
  public String getPresentation() {
    // Example: array presentation "f" and index "i" give "f[i]".
    return createMessage( _arrayArgument.getPresentation(), _indexArgument.getPresentation() );
  }

  /**
   * Returns kind of the array with parent followed by kind of the index in brackets.
   * 
   * @return kind of this argument
   */
  public String getKind() {
    // Unlike getName, both the array and the index use their kind with parent.
    return createMessage( UArgument.getKindWithParent( _arrayArgument ), UArgument.getKindWithParent( _indexArgument ) );
  }

  public String getSignature() {
    return createMessage( UArgument.getSignatureWithParent( _arrayArgument ), UArgument.getSignature( _indexArgument ) );
  }

  public boolean isCorrect() {
    return _arrayArgument.isCorrect() && _indexArgument.isCorrect();
  }

  public Set<VariableDescriptionArgument> collectVarDescArguments() {
    // A set is used, so an argument found in both array and index appears once.
    Set<VariableDescriptionArgument> result = new HashSet<>();

    result.addAll( _arrayArgument.collectVarDescArguments() );
    result.addAll( _indexArgument.collectVarDescArguments() );

    return result;
  }
  
  /**
   * Returns true if this argument or child arguments are same as given parameter. 
   * 
   * @param argument argument to look for
   * @param bConsiderParameters whether parameters are considered
   * @return true if this argument or child arguments are same as given parameter
   */
  public boolean contains(Argument argument, boolean bConsiderParameters) {
    // Direct equality is tested before recursion, so the array or index argument itself counts as
    // contained.
    return _arrayArgument.equals( argument ) ||
           _indexArgument.equals( argument ) ||
           _arrayArgument.contains( argument, bConsiderParameters ) ||
           _indexArgument.contains( argument, bConsiderParameters );
  }

  public boolean contains(ILValue value) {
    return _arrayArgument.contains( value ) || _indexArgument.contains( value );
  }

  public void accept( IArgumentVisitor visitor ) {
    visitor.visitArrayElementAccessArgumentOld( this );
  }

  /**
   * Merge of array and index into 'array[index]'.
   */
  private String createMessage( String sArray, String sIndex ) {
    StringBuilder result = new StringBuilder();

    result.append( sArray );
    result.append( "[" ); //$NON-NLS-1$
    result.append( sIndex );
    result.append( "]" ); //$NON-NLS-1$

    return result.toString();
  }

  /**
   * Hash of array and index arguments is computed.
   * 
   * @return hash of array ArrayArgument.
   */
  public int hashCode() {
    // The element type is left out of the hash and of equals; two accesses differing only in type
    // are equal.
    return Objects.hash( _arrayArgument, _indexArgument );
  }

  /**
   * ArrayElementAccessArgumentOld is equal to given parameter when they have exactly the same
   * array and index arguments.
   * 
   * @return true if arrays accessed by this and otherObj are the same
   */
  public boolean equals( Object obj ) {
    if( !(obj instanceof ArrayElementAccessArgumentOld) ) {
      return false;
    }
    ArrayElementAccessArgumentOld other = ((ArrayElementAccessArgumentOld)obj);
    return other._arrayArgument.equals( _arrayArgument ) && other._indexArgument.equals( _indexArgument );
  }
}
