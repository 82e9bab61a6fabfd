/*
 * Stands for an element access array[index] as two child arguments, which ArgumentEvaluator
 * evaluates and replaces through the setters. Kind, signature, presentation and wrapped
 * presentation each format the children's matching strings as "a[b]". Variable descriptions and
 * related lvalues are the union of both children's. Only the two children take part in equality.
 */
package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.common.cache.GlobalObjectPools;
import com.ellelia.xtest.flowanalysis.precondition.json.VariableDescription;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ArrayElementAccessArgument extends AbstractBaseArgument {

  private IArgument _arrayArgument;
  private IArgument _indexArgument;
  /**
   * The model element is kept for copy() only; equals and hashCode ignore it.
   */
  private ArrayElementAccess _arrayElementAccess;

  public ArrayElementAccessArgument( ArrayElementAccess arrayElementAccess, IArgument arrayArgument, IArgument indexArgument ) {
    _arrayArgument = arrayArgument;
    _indexArgument = indexArgument;
    _arrayElementAccess = arrayElementAccess;
  }

  /**
   * Called by ArgumentEvaluator to store the evaluated array child in place.
   */
  public void setArrayArgument( IArgument arrayArgument ) {
    _arrayArgument = arrayArgument;
  }

  public void setIndexArgument( IArgument indexArgument ) {
    _indexArgument = indexArgument;
  }


  public IArgument getArrayArgument() {
    return _arrayArgument;
  }

  public IArgument getIndexArgument() {
    return _indexArgument;
  }

  @Override
  public List<ILValue> getRelatedLValues() {
    // The array child's lvalues are listed first, then the index child's. Duplicates are kept.
    List<ILValue> result = new ArrayList<ILValue>();
    result.addAll( _arrayArgument.getRelatedLValues() );
    result.addAll( _indexArgument.getRelatedLValues() );
    return result;
  }

  @Override
  public List<IArgument> getRelatedLArguments() {
    List<IArgument> result = new ArrayList<IArgument>();
    // Returns the direct children, so contains in the base class descends into both.
    result.add( _arrayArgument );
    result.add( _indexArgument );
    return result;
  }

  @Override
  public String getKind() throws PreconditionException {
    return createMessage( _arrayArgument.getKind(), _indexArgument.getKind() );
  }

  @Override
  public Set<VariableDescription> getVariableDescriptions() throws PreconditionException {
    // Duplicate descriptions from the two children collapse because a set is used.
    HashSet<VariableDescription> variableDescriptions = new HashSet<VariableDescription>();
    variableDescriptions.addAll( _arrayArgument.getVariableDescriptions() );
    variableDescriptions.addAll( _indexArgument.getVariableDescriptions() );
    return variableDescriptions;
  }

  @Override
  public String getSignature() throws PreconditionException {
    return createMessage( _arrayArgument.getSignature(), _indexArgument.getSignature() );
  }
  
  private String createMessage( String sArray, String sIndex ){
    StringBuilder result = new StringBuilder();
    result.append( sArray );
    result.append( "[" );
    result.append( sIndex );
    result.append( "]" );
    // Kind and signature are pooled through the shared string pool. getPresentation below builds a
    // fresh string each time.
    return GlobalObjectPools.INSTANCE.strings().get( result.toString() );
  }

  @Override
  public boolean presentationIsCorrect() {
    // Correct only if both children are.
    return _arrayArgument.presentationIsCorrect() && _indexArgument.presentationIsCorrect();
  }

  @Override
  public IArgument copy() {
    // Copies both children deeply while sharing the model element.
    return new ArrayElementAccessArgument( _arrayElementAccess, _arrayArgument.copy(), _indexArgument.copy() );
  }

  @Override
  public String getPresentation() {
    StringBuilder result = new StringBuilder();
    result.append( _arrayArgument.getPresentation() );
    result.append( "[" );
    result.append( _indexArgument.getPresentation() );
    result.append( "]" );
    return result.toString();
  }

  @Override
  public String getWrapedPresentation() throws PreconditionException {
    StringBuilder result = new StringBuilder();
    // With single-value children a and i, this gives "{a}[{i}]". Any child that throws makes this
    // throw too.
    result.append( _arrayArgument.getWrapedPresentation() );
    result.append( "[" );
    result.append( _indexArgument.getWrapedPresentation() );
    result.append( "]" );
    return result.toString();
  }

  @Override
  public int hashCode() {
    // Hashes exactly the two fields compared in equals.
    return Objects.hash( _arrayArgument, _indexArgument );
  }

  @Override
  public boolean equals( Object obj ) {
    if( !(obj instanceof ArrayElementAccessArgument ) ) {
      return false;
    }
    ArrayElementAccessArgument other = (ArrayElementAccessArgument)obj;
     return other._arrayArgument.equals( _arrayArgument ) &&
         other._indexArgument.equals( _indexArgument );
  }
}
