/*
 * Models one array-element access as a plain variable argument with no call number. Each textual
 * form is the array text followed by the index text in brackets. Every description method routes
 * its two parts through UArgument helpers and the private createMessage, so with array name "a"
 * and index name "i" getName yields "a[i]". Equality and hashing depend only on the array and
 * index arguments, and the element type is ignored. The provider builds this class when the
 * method-call-description format flag is off.
 */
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
 * Representation of an access to a single array element.
 *
 *
 */
public class ArrayElementAccessArgumentOld extends VariableArgument {

  private VariableDescriptionArgument _arrayArgument;
  private Argument _indexArgument;
  private IModelGeneralType _type;

  ArrayElementAccessArgumentOld( VariableDescriptionArgument arrayArgument, Argument indexArgument, IModelGeneralType type) {
    _arrayArgument = arrayArgument;
    _indexArgument = indexArgument;
    _type = type;
  }
  
  public VariableDescriptionArgument getArrayArgument()
  {
    return _arrayArgument;
  }

  public Argument getIndexArgument()
  {
    return _indexArgument;
  }
  
  public void setArrayArgument( VariableDescriptionArgument arrayArgument )
  {
    _arrayArgument = arrayArgument;
  }

  public void setIndexArgument( Argument indexArgument )
  {
    _indexArgument = indexArgument;
  }
  
  @Override
  public VariableArgument createCloneObject( IdentityHashMap clones ) throws CloneNotSupportedException
  {
    // The two children are fetched through UDeepCloning with the same clones map, while _type is
    // reused by reference.
    return new ArrayElementAccessArgumentOld( (VariableDescriptionArgument)UDeepCloning.getClone( clones, _arrayArgument ),
                                         (Argument)UDeepCloning.getClone( clones, _indexArgument ),
                                         _type );
  }
  
  @Override
  public String getVariableDescriptionType()
  {
    // Drops the last two characters of the array's type description, so "int[]" becomes "int". A
    // description shorter than two characters makes substring throw
    // StringIndexOutOfBoundsException.
    String arrayDescription = UArgument.getVarDescTypeWithParent( _arrayArgument );
    return arrayDescription.substring( 0, arrayDescription.length() - 2 );
  }

  @Override
  public IModelGeneralType getType() {
    return _type;
  }

  @Override
  public String getName()
  {
    // The array part includes its parent chain, but the index part uses only its own name.
    return createMessage( UArgument.getNameWithParent( _arrayArgument ),
                          UArgument.getName( _indexArgument ) );
  }

  @Override
  public String getPresentation()
  {
    return createMessage( _arrayArgument.getPresentation(), _indexArgument.getPresentation() );
  }
  
  @Override
  public String getKind()
  {
    // Both parts, the index included, use their parent chains here, unlike getName and
    // getSignature.
    return createMessage( UArgument.getKindWithParent( _arrayArgument ),
                          UArgument.getKindWithParent( _indexArgument ) );
  }

  @Override
  public String getSignature()
  {
    return createMessage( UArgument.getSignatureWithParent( _arrayArgument ),
                          UArgument.getSignature( _indexArgument ) );
  }
  
  @Override
  public boolean isCorrect()
  {
    return _arrayArgument.isCorrect() && _indexArgument.isCorrect();
  }
  
  @Override
  public Set<VariableArgument> collectVarDescArguments()
  {
    // Returns only the descriptions found in the two children; the access itself is not added,
    // unlike the VariableArgument default.
    Set<VariableArgument> result = new HashSet<VariableArgument>();
    
    result.addAll( _arrayArgument.collectVarDescArguments() );
    result.addAll( _indexArgument.collectVarDescArguments() );
    
    return result;
  }
  
  @Override
  public boolean contains( Argument argument, boolean bConsiderParameters )
  {
    // A direct child is matched by equals first, then each child is searched inside, with
    // bConsiderParameters passed down unchanged.
    return _arrayArgument.equals( argument ) || 
           _indexArgument.equals( argument ) || 
           _arrayArgument.contains( argument, bConsiderParameters ) ||
           _indexArgument.contains( argument, bConsiderParameters );
  }

  @Override
  public boolean contains(ILValue value)
  {
   return _arrayArgument.contains(value) || 
           _indexArgument.contains(value);
  }
  
  @Override
  public void accept( IArgumentVisitor visitor )
  {
    visitor.visitArrayElementAccessArgumentOld( this );
  }

  private String createMessage( String sArray, String sIndex )
  {
    StringBuilder result = new StringBuilder();

    result.append( sArray );
    result.append( "[" );
    result.append( sIndex );
    result.append( "]" );

    return result.toString();
  }

  @Override
  public int hashCode()
  {
    // The type is left out, matching equals, so two accesses that differ only in type hash and
    // compare alike.
    return Objects.hash( _arrayArgument, _indexArgument );
  }

  @Override
  public boolean equals( Object obj )
  {
    // A null obj fails instanceof, so it returns false without touching the fields.
    if (!(obj instanceof ArrayElementAccessArgumentOld)) {
      return false;
    }
    
    ArrayElementAccessArgumentOld other = (ArrayElementAccessArgumentOld)obj;
    
    return other._arrayArgument.equals( _arrayArgument ) &&
           other._indexArgument.equals( _indexArgument );
  }

}
