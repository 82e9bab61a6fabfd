/*
 * Lets a model type stand where an argument is expected, for instance as an operand that names a
 * type. It shares the constant arguments' fixed answers: no related l-values, arguments or
 * variable descriptions, and a presentation that always counts as correct. Its presentation,
 * wrapped presentation and signature are all the type's name. Kind and variable description type
 * are both "unknown". Through IArgumentTyped it exposes the wrapped type, and equality and hashing
 * delegate to that type.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.constant;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.precondition.PreconditionException;
import com.ellelia.xtest.flowanalysis.precondition.argument.AbstractBaseArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.IArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.IArgumentTyped;
import com.ellelia.xtest.flowanalysis.precondition.json.VariableDescription;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * 表示类型的的实参
 */
public class TypeArgument extends AbstractBaseArgument implements IArgumentTyped {
  private IModelGeneralType _type;
  
  public TypeArgument( IModelGeneralType type ) {
    _type = type;
  }

  @Override
  public String getPresentation() {
    // Only the type's name is used, so two distinct types with the same name present identically
    // even though equals tells them apart.
    return _type.getName();
  }

  @Override
  public String getKind() throws PreconditionException {
    // No specific kind is assigned to a type argument, so callers that branch on kind see
    // "unknown".
    return "unknown";
  }

  @Override
  public TypeArgument copy() {
    // The copy keeps the same IModelGeneralType object; only the argument wrapper is new.
    return new TypeArgument(_type);
  }

  @Override
  public String getVariableDescriptionType() throws PreconditionException {
    return "unknown";
  }

  @Override
  public IModelGeneralType getType() {
    return _type;
  }

  @Override
  public List<ILValue> getRelatedLValues() {
    return Collections.emptyList();
  }
  
  @Override
  public List<IArgument> getRelatedLArguments() {
    return Collections.emptyList();
  }
  
  @Override
  public boolean presentationIsCorrect() {
    return true;
  }
  
  @Override
  public String getSignature() throws PreconditionException {
    return getPresentation();
  }
  
  @Override
  public Set<VariableDescription> getVariableDescriptions() throws PreconditionException {
    return Collections.emptySet();
  }
  
  @Override
  public String getWrapedPresentation() throws PreconditionException {
    return getPresentation();
  }
  
  @Override
  public int hashCode(){
    return _type.hashCode();
  }
  
  @Override
  public boolean equals(Object obj){
      if(!(obj instanceof TypeArgument)){
          return false;
      }
      
      TypeArgument other = (TypeArgument)obj;
      // Equality relies on IModelGeneralType.equals, consistent with hashCode using the same
      // object.
      return other._type.equals(_type);
  }
}
