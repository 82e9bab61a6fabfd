/*
 * Stands for a new-instance expression, identified by its model type and a pooled presentation
 * string. It has no related lvalues or arguments. So contains matches only an equal allocation,
 * and ArgumentEvaluator returns it unchanged unless the condition names it.
 */
package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.common.cache.GlobalObjectPools;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class AllocationArgument extends AbstractSingleValueArgument {

  /**
   * The model type. It is shared, not copied, by copy().
   */
  private IModelGeneralType _type;
  private String _sPresentation;

  public AllocationArgument( IModelGeneralType type, String sPresentation ) {
    _type = type;
    _sPresentation = GlobalObjectPools.INSTANCE.strings().get( sPresentation );
  }

  @Override
  public IModelGeneralType getType() {
    return _type;
  }

  @Override
  public String getVariableDescriptionType() {
    return getThisArgumentDescriptionType();
  }

  @Override
  public List<ILValue> getRelatedLValues() {
    return Collections.<ILValue>emptyList();
  }

  @Override
  public List<IArgument> getRelatedLArguments() {
    return Collections.<IArgument>emptyList();
  }

  @Override
  public String getPresentation() {
    return _sPresentation;
  }

  @Override
  public boolean presentationIsCorrect() {
    return true;
  }

  @Override
  public String getKind() throws PreconditionException {
    // Fixed kind for every allocation, reported in variable descriptions.
    return  "NewInstance";
  }

  @Override
  public IArgument copy() {
    // Building a new node with the same type and presentation yields an argument equal to this
    // one.
    return new AllocationArgument( _type, _sPresentation );
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, keeping equal allocations in the same
    // bucket.
    return Objects.hash( _sPresentation, _type );
  }

  @Override
  public boolean equals( Object obj ) {
    if( !(obj instanceof AllocationArgument ) ) {
      return false;
    }
    AllocationArgument other = (AllocationArgument)obj;
    return other._type.equals( _type ) && other._sPresentation.equals( _sPresentation );
  }

   @Override
  public String getSignature() throws PreconditionException {
    // The signature is the presentation itself.
    return _sPresentation;
  }

}
