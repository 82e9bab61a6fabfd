package com.ellelia.xtest.flowanalysis.precondition.argument.array;

import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.CallableVariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.IdentityHashMap;
import java.util.Objects;

/**
 * Array access used when the method-call description output format is on; it carries the trace
 * call number taken when it was created.
 */
public class ArrayElementAccessArgumentNew extends CallableVariableArgument {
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
   * @param callNumber number of the call
   */
  ArrayElementAccessArgumentNew(VariableDescriptionArgument arrayArgument, Argument indexArgument,
                                IModelGeneralType type, int callNumber) {
    // The call number is stored by the base class and feeds hashCode and the base equality check.
    super(callNumber);
    _arrayArgument = arrayArgument;
    _indexArgument = indexArgument;
    _type = type;
  }

  @Override
  public VariableDescriptionArgument getParent() {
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

  public void setIndexArgument(Argument indexArgument ) {
    _indexArgument = indexArgument;
  }

  public void setParent(VariableDescriptionArgument parent ) {
    _arrayArgument =parent;
  }
  
  @Override
  public VariableArgument createCloneObject(IdentityHashMap clones ) throws CloneNotSupportedException{
    // Array and index are deep cloned through the shared map, the element type is shared, and both
    // the call number and the show-call-number flag are carried over.
    ArrayElementAccessArgumentNew result = new ArrayElementAccessArgumentNew( UDeepCloning.getClone( clones, _arrayArgument ),
                                                                              UDeepCloning.getClone( clones, _indexArgument ),
                                                                              _type,
                                                                              getCallNumber());
    result.setShouldShowCallNumber( shouldShowCallNumber() );
    return result;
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
   * Returns name of the access: the index type in array brackets.
   * 
   * @return "[int]"
   */
  public String getName() {
    // The name is always "[int]", whatever the index argument is.
    StringBuilder sb = new StringBuilder();
    sb.append("["); //$NON-NLS-1$
    sb.append("int"); //$NON-NLS-1$
    sb.append("]"); //$NON-NLS-1$
    return sb.toString();
  }
  
  /**
   * Returns "ArrayAccess". 
   */
  public String getKind() {
    return "ArrayAccess"; //$NON-NLS-1$
  }

  /**
   * Return type of this object. Variable description type of ArrayElementAccessArgument can be used
   * here because argument is used as global parameter and due to that is described
   * with type in generated unit test (proper cast is put).
   * 
   * @return type description of this object
   */
  public String getVariableDescriptionType() {
    return getType().getName();
  }

  public boolean isCorrect() {
    return _arrayArgument.isCorrect() && _indexArgument.isCorrect();
  }

  public boolean contains( Argument argument, boolean bConsiderParameters ) {
    // The index is searched only when parameters are considered and the call-description format is
    // on; otherwise only the parent chain is checked.
    if (bConsiderParameters &&
        FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat() ){
      if( _indexArgument.equals( argument ) || _indexArgument.contains( argument, bConsiderParameters ) ) {
        return true;
      }
    }
    return parentContains( argument, bConsiderParameters);
  }

  public boolean contains(ILValue value) {
    return _arrayArgument.contains( value ) || _indexArgument.contains( value );
  }

  public void accept( IArgumentVisitor visitor ) {
    visitor.visitArrayElementAccessArgumentNew( this );
  }

  public int hashCode() {
    // The element type is left out of the hash; equal objects still hash alike because equals
    // compares no more than these fields.
    return Objects.hash( _arrayArgument, _indexArgument, getCallNumber() );
  }

  /**
   * ArrayElementAccessArgumentNew is equal to given parameter when the base comparison holds
   * and they have exactly the same array and index arguments.
   * 
   * @return true if arrays accessed by this and otherObj are the same
   */
  public boolean equals( Object obj ) {
    // The base check runs first, so the call number takes part in equality along with the array
    // and index.
    if (!super.equals(obj)){
      return false;
    }
    if( !(obj instanceof ArrayElementAccessArgumentNew) ) {
      return false;
    }
    ArrayElementAccessArgumentNew other = (ArrayElementAccessArgumentNew)obj;
    return other._arrayArgument.equals( _arrayArgument ) && other._indexArgument.equals( _indexArgument );
  }
}
